/*
 * Base activity for navigable pages. Each instance adds itself to a shared list of live pages in
 * onCreate and leaves it in onDestroy; Navigation's deepFinish reads that list. A page with
 * multipleInstances false finishes every older live page of its own class first. The intent's
 * HashMap extra is exposed as data, with deeplink data nested inside it.
 */
package io.ralbetia.padamvx.navigation.nodes

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import io.ralbetia.padamvx.navigation.deeplinks.DeeplinkDispatcher

/** [require]: navigating on finishes it. [multipleInstances] false: opening it finishes its older live instances. */
abstract class ActivityNode(val require: Boolean = false, val multipleInstances: Boolean = true) : AppCompatActivity() {
    companion object {
        const val EXTRA_HASHMAP = "extra-hashmap"
        /**
         * Set by navigateTo for DeepNode targets and read through isFlowStart.
         */
        internal const val EXTRA_FLOW_START = "extra-flow-start"
        /** Live pages, oldest first. */
        internal val liveNodes = mutableListOf<ActivityNode>()
    }

    abstract val name: String

    @Suppress("UNCHECKED_CAST")
    val data: HashMap<String, Any>?
        get() = intent.getSerializableExtra(EXTRA_HASHMAP) as? HashMap<String, Any>

    val deeplinkData: HashMap<String, Any>? get() = unWrapDeeplinkData()

    internal val isFlowStart get() = intent.getBooleanExtra(EXTRA_FLOW_START, false)

    fun hasDeeplinkPath() = data?.containsKey(DeeplinkDispatcher.EXTRA_DEEPLINK_PATH) == true

    @Suppress("UNCHECKED_CAST")
    fun unWrapDeeplinkData() = data?.get(DeeplinkDispatcher.EXTRA_DEEPLINK_DATA) as? HashMap<String, Any>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Older pages of the same class are filtered before this page is added, so the new page
        // survives.
        if (!multipleInstances) liveNodes.filter { it.javaClass == javaClass }.forEach { it.finish() }
        liveNodes += this
    }

    override fun onDestroy() {
        // Removing the page here keeps destroyed pages out of deepFinish's list.
        liveNodes -= this
        super.onDestroy()
    }
}

open class ActivityNavigationNode(val clazz: Class<out ActivityNode>)

/** A page that starts a flow. */
class DeepNode(clazz: Class<out ActivityNode>) : ActivityNavigationNode(clazz)
