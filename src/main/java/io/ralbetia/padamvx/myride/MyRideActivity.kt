package io.ralbetia.padamvx.myride

import io.ralbetia.padamvx.navigation.nodes.ActivityNode

/** Placeholder ride page (manifest label as title). */
class MyRideActivity : ActivityNode() {
    override val name = "Activity_MY_RIDE"
}
