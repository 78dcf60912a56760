package io.ralbetia.padamvx

import io.ralbetia.padamvx.userinfo.signin.SignInActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class SmokeTest : AppTest() {
    @Test
    fun notLoggedInGoesToSignIn() {
        launch(SplashActivity::class.java)
        assertEquals(SignInActivity::class.java.name, started().component!!.className)
    }
}
