/*
 * Holds the SDK's shared services as global singletons. setup builds all of them over one private
 * SharedPreferences file, so a lateinit service read before setup throws
 * UninitializedPropertyAccessException. Calling setup again replaces every service and resets the
 * territory parameters to their all-off defaults.
 */
package io.ralbetia

import android.content.Context
import io.ralbetia.api.PApi
import io.ralbetia.managers.analytics.PAnalyticsManager
import io.ralbetia.managers.parameters.PTerritoryParams
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.models.frontend.server.PServer
import io.ralbetia.services.PBookingSearchService
import io.ralbetia.services.PGoogleAPI
import io.ralbetia.services.PLoginService
import io.ralbetia.services.PServerService
import io.ralbetia.services.PServerStorage
import io.ralbetia.services.PWalletTool

/** The SDK's entry: [setup] once from the Application, then use its services. */
object Ralbetia {
    lateinit var api: PApi
    lateinit var loginService: PLoginService
    lateinit var walletTool: PWalletTool
    lateinit var serverService: PServerService
    /**
     * Unlike the lateinit fields, this has a value before setup; setup then swaps in a new
     * instance.
     */
    var bookingSearchService = PBookingSearchService()
    lateinit var googleAPI: PGoogleAPI
    /**
     * setup never assigns this, so it stays null until the app sets it.
     */
    var analyticsManager: PAnalyticsManager? = null

    /** Starts the SDK fresh; everything it keeps lives in SharedPreferences "ralbetia". */
    fun setup(context: Context, defaultServers: List<PServer>, geocodingUrl: String) {
        val prefs = context.getSharedPreferences("ralbetia", Context.MODE_PRIVATE)
        // PApi builds each request URL from Ralbetia.serverService, so this must be set before any
        // request that uses a relative path.
        serverService = PServerService(defaultServers, PServerStorage(prefs))
        api = PApi(prefs)
        loginService = PLoginService(prefs)
        walletTool = PWalletTool()
        googleAPI = PGoogleAPI(geocodingUrl)
        bookingSearchService = PBookingSearchService()
        // Drops any parameters fetched earlier, so payment features read as off until the next
        // fetch.
        ParametersManager.currentTerritoryParams = PTerritoryParams()
    }
}
