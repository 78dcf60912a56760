package io.ralbetia.padamvx

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import io.ralbetia.stubs.Backend
import io.ralbetia.stubs.CardPayment
import io.ralbetia.stubs.signIn
import io.ralbetia.stubs.texts
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Base of the app's tests: the backend stand-in on the settings' port, and helpers to drive screens. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: Backend
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        CardPayment.approve = false
        backend = Backend().start(8765)
    }

    @After
    fun stopBackend() = backend.stop()

    fun login() = backend.signIn(app)

    /** Runs the main looper until [done] holds: the backend answers on other threads. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    fun <T : Activity> launch(clazz: Class<T>, data: HashMap<String, Any>? = null, intent: Intent = Intent(app, clazz)): T =
        Robolectric.buildActivity(clazz, intent.apply { data?.let { putExtra("extra-hashmap", it) } }).setup().get()

    /** The next activity the app starts, waiting for it. */
    fun started(): Intent {
        var intent: Intent? = null
        until { intent = shadowOf(app).nextStartedActivity; intent != null }
        return intent!!
    }

    /** The map an activity was started with. */
    fun Intent.map() = getSerializableExtra("extra-hashmap") as HashMap<*, *>?

    /** The texts of the latest dialog once it shows one containing [text]. */
    fun dialogWith(text: String): Dialog {
        until { ShadowDialog.getLatestDialog()?.let { it.isShowing && texts(it.window!!.decorView).any { t -> text in t } } == true }
        return ShadowDialog.getLatestDialog()
    }
}
