/*
 * Names the app's pages as ActivityNavigationNode constants, one per activity class, for
 * navigation and the splash intent. shopCreditsPage and DeepNodes.myRide are DeepNodes, so opening
 * them starts a flow that deepFinish can close as a whole. getPageName looks up a string resource
 * by name at runtime. getIdentifier returns 0 when no such resource exists, so that case maps to
 * null.
 */
package io.ralbetia.padamvx.navigation.nodes

import android.content.Context
import io.ralbetia.padamvx.SplashActivity
import io.ralbetia.padamvx.main.MainActivity
import io.ralbetia.padamvx.myride.MyRideActivity
import io.ralbetia.padamvx.server_settings.ServerSettingsActivity
import io.ralbetia.padamvx.userinfo.reset_password.ResetPasswordActivity
import io.ralbetia.padamvx.userinfo.signin.SignInActivity
import io.ralbetia.padamvx.wallet.credits.buy.CreditsShopPayActivity
import io.ralbetia.padamvx.wallet.credits.shop.CreditsShopActivity

object Nodes {
    val signInPage = ActivityNavigationNode(SignInActivity::class.java)
    val mainPage = ActivityNavigationNode(MainActivity::class.java)
    val splashPage = ActivityNavigationNode(SplashActivity::class.java)
    val resetPasswordPage = ActivityNavigationNode(ResetPasswordActivity::class.java)
    val serverSettingsPage = ActivityNavigationNode(ServerSettingsActivity::class.java)
    val shopCreditsPage = DeepNode(CreditsShopActivity::class.java)
    val shopCreditsPayPage = ActivityNavigationNode(CreditsShopPayActivity::class.java)

    /** The string resource named [key], or null when there is none. */
    fun getPageName(key: String, context: Context): String? =
        context.resources.getIdentifier(key, "string", context.packageName).takeIf { it != 0 }?.let { context.getString(it) }
}

object DeepNodes {
    val myRide = DeepNode(MyRideActivity::class.java)
}
