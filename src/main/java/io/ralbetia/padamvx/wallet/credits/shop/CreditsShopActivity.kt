package io.ralbetia.padamvx.wallet.credits.shop

import android.os.Bundle
import android.widget.LinearLayout
import io.ralbetia.models.frontend.payment.CreditsPack
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.navigation.navigateTo
import io.ralbetia.padamvx.navigation.nodes.ActivityNode
import io.ralbetia.padamvx.navigation.nodes.Nodes
import io.ralbetia.ralbetia_android_design_system_module.pui2.puibutton.PUIButtonPrimary
import io.ralbetia.utils.Toolbox

/** Placeholder credits shop: one button per pack of the settings, each opening its payment page. */
class CreditsShopActivity : ActivityNode() {
    override val name = "Activity_SHOP_CREDITS"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prices = resources.getIntArray(R.array.credits_packs_prices)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            resources.getIntArray(R.array.credits_packs_values).forEachIndexed { i, value ->
                addView(PUIButtonPrimary(context).apply {
                    text = "${getString(R.string.LABEL_NUMBER_CREDITS).format(value)} · ${Toolbox.formatPrice(prices[i].toString(), "€")}"
                    setOnClickListener {
                        navigateTo(Nodes.shopCreditsPayPage, hashMapOf<String, Any>("extra-credits-pack" to CreditsPack(value, prices[i])))
                    }
                })
            }
        })
    }
}
