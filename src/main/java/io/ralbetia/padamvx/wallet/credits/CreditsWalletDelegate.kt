package io.ralbetia.padamvx.wallet.credits

interface CreditsWalletDelegate {
    fun onBuyCreditsClicked()
}
