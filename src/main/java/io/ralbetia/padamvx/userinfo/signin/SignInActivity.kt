package io.ralbetia.padamvx.userinfo.signin

import io.ralbetia.padamvx.navigation.nodes.ActivityNode

/** Placeholder sign-in page (manifest label as title). */
class SignInActivity : ActivityNode(multipleInstances = false) {
    override val name = "Activity_SIGN_IN"
}
