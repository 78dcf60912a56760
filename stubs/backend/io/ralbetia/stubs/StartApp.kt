// Start runner (mvn test -Dtest=StartApp), not a stand-in: -Dstart.uri=URI opens a deeplink, -Dstart.login signs in.
package io.ralbetia.stubs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.ralbetia.padamvx.SplashActivity
import io.ralbetia.padamvx.navigation.deeplinks.DeeplinkDispatcher
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val backend = Backend().start(8765)
        try {
            val app = RuntimeEnvironment.getApplication()
            if (System.getProperty("start.login") != null) backend.signIn(app)
            val uri = System.getProperty("start.uri")
            var activity = open(if (uri == null) Intent(app, SplashActivity::class.java)
                else Intent(Intent.ACTION_VIEW, Uri.parse(uri), app, DeeplinkDispatcher::class.java))
            val end = System.currentTimeMillis() + 15000
            var quiet = 0
            while (quiet < 20 && System.currentTimeMillis() < end) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idle()
                val next = shadowOf(app).nextStartedActivity
                if (next == null) quiet++ else { activity = open(next); quiet = 0 }
            }
            val root = activity.window.decorView
            println("Activity: ${activity.javaClass.name}\nTexts: ${texts(root)}")
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("Dialog: " + texts(it.window!!.decorView)) }
            val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target").mkdirs()
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
            backend.stop()
        }
    }

    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

}

/** Stores the backend customer's session token where the SDK keeps it, as a sign-in would. */
fun Backend.signIn(context: Context) = context.getSharedPreferences("ralbetia", 0).edit()
    .putString("session_token", data.getJSONObject("customer").getString("session_token")).commit()

/** The texts of the visible TextViews under [view], in layout order. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
    else -> emptyList()
}
