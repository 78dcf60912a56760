package io.ralbetia.padamvx.main

import io.ralbetia.padamvx.navigation.nodes.ActivityNode

/** Placeholder main page (manifest label as title). */
class MainActivity : ActivityNode(multipleInstances = false) {
    override val name = "Activity_MAIN"
}
