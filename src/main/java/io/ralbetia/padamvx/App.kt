/*
 * Initializes the app once per process. It reads the default servers from a string array, sets up
 * the SDK with them and the geocoding URL, then installs the app's analytics manager. It keeps the
 * card payment provider in a global that can only be read after onCreate. An item with no '|'
 * gives its whole text as both the name and the URL.
 */
package io.ralbetia.padamvx

import android.app.Application
import io.ralbetia.Ralbetia
import io.ralbetia.models.frontend.payment.PaymentProvider
import io.ralbetia.models.frontend.server.PServer
import io.ralbetia.padamvx.managers.PVXAnalyticsManager
import io.ralbetia.padamvx.payment.CardPaymentProvider

class App : Application() {
    companion object {
        lateinit var appPaymentProvider: PaymentProvider
    }

    override fun onCreate() {
        super.onCreate()
        // Settings items read "name|url".
        val servers = resources.getStringArray(R.array.default_servers)
            .map { PServer(it.substringBefore('|'), it.substringAfter('|')) }
        // setup leaves analyticsManager alone, so assigning it on the next line is not undone.
        Ralbetia.setup(this, servers, getString(R.string.geocoding_url))
        Ralbetia.analyticsManager = PVXAnalyticsManager()
        appPaymentProvider = CardPaymentProvider(getString(R.string.card_payment_url))
    }
}
