/*
 * Page navigation built on ActivityNode. Starting a page puts optional data in a HashMap extra and
 * marks DeepNode targets as flow starts. deepFinish uses the live-page list and those marks to
 * close a whole flow, and jumpTo closes the current flow before opening a new one. startOver and
 * reloadAppWithNewServer open the splash page in a fresh task, clearing every other page.
 */
package io.ralbetia.padamvx.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.ralbetia.padamvx.navigation.nodes.ActivityNavigationNode
import io.ralbetia.padamvx.navigation.nodes.ActivityNode
import io.ralbetia.padamvx.navigation.nodes.DeepNode
import io.ralbetia.padamvx.navigation.nodes.Nodes

/** A [DeepNode] is marked as the start of a flow. */
fun navigateTo(context: Context, node: ActivityNavigationNode, data: HashMap<String, Any>? = null) =
    context.startActivity(Intent(context, node.clazz).apply {
        data?.let { putExtra(ActivityNode.EXTRA_HASHMAP, it) }
        if (node is DeepNode) putExtra(ActivityNode.EXTRA_FLOW_START, true)
        // Starting an activity from a non-Activity context needs NEW_TASK.
        if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    })

fun ActivityNode.navigateTo(node: ActivityNavigationNode, data: HashMap<String, Any>? = null) {
    navigateTo(this, node, data)
    // The next page is started before this one finishes.
    if (require) finish()
}

fun ActivityNode.jumpTo(deepNode: DeepNode, data: HashMap<String, Any>?) {
    // Finishing first, with this page still in liveNodes, gives deepFinish the current flow to
    // close.
    deepFinish()
    navigateTo(deepNode, data)
}

/** Finishes this page and those below it down to the latest flow start (just this page outside a flow). */
fun ActivityNode.deepFinish() {
    // Example: with liveNodes [A, B(flow start), C, D] and this page C, below is [A, B, C], start
    // is 1, and B and C finish while D stays.
    val below = ActivityNode.liveNodes.run { take(indexOf(this@deepFinish) + 1) }
    val start = below.indexOfLast { it.isFlowStart }
    (if (start < 0) listOf(this) else below.drop(start)).forEach { it.finish() }
}

fun Activity.startOver() {
    startOver(this)
}

fun startOver(context: Context) = context.startActivity(splashIntent(context))

fun reloadAppWithNewServer(activity: Activity) =
    activity.startActivity(splashIntent(activity).putExtra("hasReloadedWithNewServer", true))

/**
 * CLEAR_TASK with NEW_TASK removes every existing page of the task before the splash page opens.
 */
private fun splashIntent(context: Context) = Intent(context, Nodes.splashPage.clazz)
    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
