/*
 * On every resume the splash screen shows either a drawable named "splash" or the launcher icon,
 * then runs a chain of asynchronous calls that ends in navigation. A stored custom server first
 * raises a confirm dialog, unless the intent says a new server was just loaded or sign-in was
 * shown before; either way the app parameters are then fetched. Once they arrive, the deeplink
 * extras in the inherited data map decide what happens next. The code either opens the deeplink
 * target directly or goes through login: a signed-in user may have the wallet fetched, then user
 * info, and lands on the main page, while anyone else goes to sign-in. A failed request ends the
 * chain with an error dialog.
 */
package io.ralbetia.padamvx

import android.os.Bundle
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import io.ralbetia.Ralbetia
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.models.backend.PPopup
import io.ralbetia.padamvx.navigation.deeplinks.DeeplinkDispatcher
import io.ralbetia.padamvx.navigation.nodes.ActivityNode
import io.ralbetia.padamvx.navigation.nodes.Nodes
import io.ralbetia.padamvx.navigation.navigateTo
import io.ralbetia.utils.Toolbox
import io.ralbetia.utils.remove
import io.ralbetia.utils.show
import kotlinx.android.synthetic.main.activity_splash.*

class SplashActivity : ActivityNode() {

    // The `!!` throws a NullPointerException if Nodes returns no page name for this key.
    override val name: String
        get() = Nodes.getPageName("Activity_SPLASH", this)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not just on creation, so coming back to this screen fetches
        // parameters again (after the custom-server check) and restarts the navigation chain.
        showOrHideConfigServerDialog()
        initView()
    }

    private fun initView() {
        initSplashImage()
    }

    private fun initSplashImage() {
        if (hasSplashImage()) {
            showSplashImage()
            hideBrandIcon()
        } else {
            showBrandIcon()
            hideSplashImage()
        }
    }

    private fun hasSplashImage(): Boolean {
        // getIdentifier returns 0 when no resource matches. Adding a drawable named "splash"
        // therefore switches the screen from the brand icon to that image, with no code change.
        return getSplashDrawable() != 0
    }

    @DrawableRes
    private fun getSplashDrawable(): Int {
        // The lookup is by name at runtime, so this compiles whether or not a drawable called
        // "splash" exists.
        return resources.getIdentifier(SPLASH_NAME, DRAWABLE_ID, packageName)
    }

    private fun showSplashImage() {
        imageView_splash.show()
        imageView_splash.setImageDrawable(ContextCompat.getDrawable(this, getSplashDrawable()))
    }

    private fun hideSplashImage() {
        imageView_splash.remove()
    }

    private fun showBrandIcon() {
        imageView_brand_icon.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_launcher))
        imageView_brand_icon.show()
    }

    private fun hideBrandIcon() {
        imageView_brand_icon.remove()
    }

    private fun getAppParameters() {
        // Success moves on to the deeplink check; an error shows its text in a dialog and nothing
        // further runs.
        ParametersManager.fetch(null, { _, _ ->
            checkDeeplinkData()
        }, { error, _ ->
            Toolbox.showErrorDialog(this, error.toString())
        })
    }

    private fun getCreditAmount() {
        // The wallet is fetched only so that user info can follow. A failure here stops before
        // user info is requested.
        Ralbetia.walletTool.getCustomerWallet(App.appPaymentProvider, successListener = {
            getUserInfos()
        }, errorListener = { error, _ ->
            Toolbox.showErrorDialog(this, error.toString())
        })
    }

    private fun getUserInfos() {
        // The success value goes to the PPopup overload below, which always ends on the main page.
        Ralbetia.loginService.getUserInfos(onSuccess = {
            navigateTo(it)
        }, onError = { error, _ ->
            Toolbox.showErrorDialog(this, error.toString())
        })
    }

    private fun dispatch() {
        // Login is checked first. The wallet condition only matters for a logged-in user.
        if (checkIfLogIn()) {
            if (hasToRetrieveWallet()) {
                getCreditAmount()
            } else {
                getUserInfos()
            }
        } else {
            goToSignIn()
        }
    }

    private fun checkDeeplinkData() {
        if (hasDeeplinkPath()) {
            data?.let {
                (it["extra-deeplink-required_login"] as Boolean).apply {
                    if (this) {
                        dispatch()
                    } else {
                        parseDeeplinkData()
                    }
                }
            }
        } else {
            dispatch()
        }
    }

    private fun parseDeeplinkData() {
        // Three cases fall back to sign-in: no data map, no path string, or a path the dispatcher
        // cannot map to a node.
        data?.let {
            (it["extra-deeplink-path"] as? String)?.let { deeplinkPath ->
                val deeplinkNode = DeeplinkDispatcher.getDeeplinkNode(deeplinkPath)
                val data = unWrapDeeplinkData()
                if (deeplinkNode != null) {
                    navigateTo(node = deeplinkNode, data = data)
                } else {
                    goToSignIn()
                }
            } ?: goToSignIn()
        } ?: goToSignIn()
    }

    private fun goToSignIn() {
        navigateTo(Nodes.signInPage)
    }

    private fun navigateTo(popup: PPopup?) {
        // With a deeplink path, the whole inherited data map is forwarded and any popup is
        // dropped. Without one, only the popup map (or null) is sent.
        val data = if (hasDeeplinkPath()) data else getPopupData(popup)
        navigateTo(Nodes.mainPage, data = data)
    }

    // A null popup gives null. Otherwise the result is a single-entry map holding the popup under
    // "extra-popup".
    private fun getPopupData(popup: PPopup?): HashMap<String, Any>? {
        var data: HashMap<String, Any>? = null
        popup?.let {
            data = HashMap()
            data!!["extra-popup"] = it
        }
        return data
    }

    private fun checkIfLogIn(): Boolean {
        return Ralbetia.loginService.isLogged()
    }

    private fun hasToRetrieveWallet(): Boolean {
        // The wallet is needed only when payments are enabled and at least one of credit card or
        // credit is enabled. For example, payments on, credit card off and credit on gives true.
        return ParametersManager.currentTerritoryParams.paymentFeatures.isEnable &&
                (ParametersManager.currentTerritoryParams.paymentFeatures.creditCard.isEnable ||
                        ParametersManager.currentTerritoryParams.paymentFeatures.credit.isEnable)
    }

    private fun showOrHideConfigServerDialog() {
        // Three cases count as false: no "extra-hashmap" extra, no key in it, or a value that is
        // not a Boolean.
        val hasShownSignInScreenBefore = if (intent.hasExtra("extra-hashmap")) {
            val hashMap = intent.getSerializableExtra("extra-hashmap") as HashMap<String, Any>
            hashMap[HAS_SHOWN_SIGN_IN_SCREEN_BEFORE] as? Boolean ?: false
        } else {
            false
        }
        val forceNewEndpoint = intent.getBooleanExtra("hasReloadedWithNewServer", false)
        // Either flag skips the custom-server prompt and goes straight to fetching parameters.
        if (forceNewEndpoint || hasShownSignInScreenBefore) {
            getAppParameters()
        } else {
            configServer()
        }
    }

    private fun configServer() {
        // A stored server leads to the dialog; with none, parameters are fetched at once.
        Ralbetia.serverService.getStoredServer()
            ?.let {
                Toolbox.showErrorDialog(
                    this,
                    "A custom server is set ! Are you sure to launch the app on ${it.url} ?",
                    "",
                    null,
                    getString(R.string.ACTION_CONFIRM),
                    "Set default server",
                    {
                        Toolbox.showLoadingDialog(this)
                        // The stored server is loaded before the fetch so the parameter request
                        // goes to it.
                        Ralbetia.serverService.loadStoredServer()
                        getAppParameters()
                    },
                    {
                        Toolbox.showLoadingDialog(this)
                        // The stored server is removed and the default client restored before
                        // fetching. If storage is null, only the client is reset.
                        Ralbetia.serverService.storage?.removeCurrentServer()
                        Ralbetia.serverService.setDefaultClient()
                        getAppParameters()
                    }
                )
            }
            ?: run {
                getAppParameters()
            }
    }

    companion object {
        private const val SPLASH_NAME = "splash"
        private const val DRAWABLE_ID = "drawable"
        private const val HAS_SHOWN_SIGN_IN_SCREEN_BEFORE = "has-shown-sign-in-screen-before"

    }

}
