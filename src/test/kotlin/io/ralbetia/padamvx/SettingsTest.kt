/*
 * Tests the server settings list, the debug settings page and the help web page. servers() goes
 * through the app's own navigation to Nodes.serverSettingsPage, takes the intent it started and
 * launches ServerSettingsActivity with it, so the page gets exactly the extras that navigation
 * adds. list() reads the texts of the server RecyclerView, a name then a URL for each row, and
 * yes() confirms the latest dialog that shows a given text. The server tests read and change
 * Ralbetia.serverService, which holds the stored servers and the current one.
 */
package io.ralbetia.padamvx

import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import io.ralbetia.Ralbetia
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.models.frontend.server.PCustomServer
import io.ralbetia.padamvx.debug_settings.DebugSettingsActivity
import io.ralbetia.padamvx.map.assistancemap.HelpWebviewActivity
import io.ralbetia.padamvx.navigation.navigateTo
import io.ralbetia.padamvx.navigation.nodes.Nodes
import io.ralbetia.padamvx.server_settings.ServerSettingsActivity
import io.ralbetia.stubs.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SettingsTest : AppTest() {
    /**
     * URL of the default Local server, on port 8765 where AppTest starts the Backend.
     */
    private val local = "http://localhost:8765/api/"

    /** Server settings, started as Nodes.serverSettingsPage starts it. */
    private fun servers(): ServerSettingsActivity {
        navigateTo(app, Nodes.serverSettingsPage)
        return launch(ServerSettingsActivity::class.java, intent = started())
    }

    private fun ServerSettingsActivity.list() = texts(findViewById(R.id.recycler_server_settings))

    private fun yes(text: String) = (dialogWith(text) as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    @Test
    fun serverSettingsListsFiltersAndAddsServers() {
        val a = servers()
        // Only the default Local server exists at first.
        assertEquals("1 servers", a.supportActionBar!!.subtitle)
        assertTrue("Current server : $local" in texts(a.window.decorView))
        assertEquals(listOf("Local", local), a.list())
        a.findViewById<android.view.View>(R.id.fab_server_settings_add).performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        val name = d.findViewById<EditText>(R.id.editText_server_name)!!
        val url = d.findViewById<EditText>(R.id.editText_server_url)!!
        // Each attempt clears both errors, fills the dialog, presses its positive button, then
        // checks the given field's error, or that it has none.
        fun add(n: String, u: String, field: EditText, error: String?) {
            name.setText(n); url.setText(u); name.error = null; url.error = null
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertEquals(error, field.error?.toString())
        }
        add("", "http://dev.example.com/", name, "You need to enter a server name !")
        add("Dev", "nonsense", url, "This is not a valid web URL")
        // A duplicate name is refused, and the dialog stays open.
        add("Local", "http://dev.example.com/", name, "A server named Local already exist.")
        assertTrue(d.isShowing)
        add("Dev", "http://dev.example.com/", name, null)
        // A valid entry closes the dialog and is added after Local.
        assertFalse(d.isShowing)
        assertEquals(listOf("Local", "Dev"), Ralbetia.serverService.servers.map { it.name })
        assertEquals("2 servers", a.supportActionBar!!.subtitle)
        // The list is redrawn after the service changes, so the test waits for the rows.
        until { a.list() == listOf("Local", local, "Dev", "http://dev.example.com/") }
        // The query DEV still matches Dev, so the filter ignores case.
        a.findViewById<SearchView>(R.id.servers_searchview).setQuery("DEV", false)
        until { a.list() == listOf("Dev", "http://dev.example.com/") }
    }

    @Test
    fun switchingServerReloadsAppOnItAndDeleteRemovesIt() {
        // Stores a second server on the same URL before the page opens, so it shows as row 1.
        Ralbetia.serverService.storage!!.store(PCustomServer("Alt", local))
        val a = servers()
        val list = a.findViewById<RecyclerView>(R.id.recycler_server_settings)
        list.getChildAt(1).performClick()
        yes("Switch on $local ?")
        val reload = started()
        assertEquals("Alt", Ralbetia.serverService.currentServer.name)
        // The reload intent carries hasReloadedWithNewServer, which lets the splash skip its
        // custom-server question, as SplashDeeplinkTest checks.
        assertTrue(reload.getBooleanExtra("hasReloadedWithNewServer", false))
        launch(SplashActivity::class.java, intent = reload)
        // Not yet signed in on the new server, the splash goes to sign-in.
        assertEquals("io.ralbetia.padamvx.userinfo.signin.SignInActivity", started().component!!.className)
        (list.getChildAt(1) as android.view.ViewGroup).getChildAt(1).performClick()
        yes("delete Alt")
        until { a.list() == listOf("Local", local) }
        assertEquals("1 servers", a.supportActionBar!!.subtitle)
    }

    @Test
    fun debugSettingsSwitchesTunnelAndOpensServerSettings() {
        ParametersManager.fetch(null, { _, _ -> }, { _, _ -> })
        // The debug page reads the payment features, so the test waits until the fetched
        // parameters enable them.
        until { ParametersManager.currentTerritoryParams.paymentFeatures.isEnable }
        val a = launch(DebugSettingsActivity::class.java)
        val free = a.findViewById<Button>(R.id.btn_free_tunnel)
        val paid = a.findViewById<Button>(R.id.btn_paid_tunnel)
        // The paid tunnel is selected at first, and the two buttons differ in text colour.
        assertTrue(paid.isSelected && !free.isSelected && paid.currentTextColor != free.currentTextColor)
        free.performClick()
        (dialogWith("FREE RIDE") as android.app.AlertDialog).getButton(-2).performClick()
        // One looper pass, then the selection must be unchanged.
        until { true }
        assertTrue(paid.isSelected && !free.isSelected)
        free.performClick()
        (dialogWith("FREE RIDE") as android.app.AlertDialog).getButton(-1).performClick()
        until { free.isSelected && !paid.isSelected }
        (dialogWith("redémarrer") as android.app.AlertDialog).getButton(-1).performClick()
        assertEquals(SplashActivity::class.java.name, started().component!!.className)
        a.findViewById<Button>(R.id.btn_server_settings).performClick()
        assertEquals(ServerSettingsActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun helpPageLoadsUrlAndShowsTitle() {
        fun help(url: String) = launch(HelpWebviewActivity::class.java, hashMapOf("extra-url" to url, "extra-page-title" to "Aide"))
        val a = help("http://localhost:8765/help")
        val web = shadowOf(a.findViewById<WebView>(R.id.webview_viewer))
        assertEquals("Aide", a.supportActionBar!!.title)
        assertEquals("http://localhost:8765/help", web.lastLoadedUrl)
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        // Finishing the page closes the loading dialog and shows the loaded URL as subtitle.
        web.webViewClient.onPageFinished(a.findViewById(R.id.webview_viewer), web.lastLoadedUrl)
        assertFalse(loading.isShowing)
        assertEquals(web.lastLoadedUrl, a.supportActionBar!!.subtitle)
        val pdf = help("http://localhost:8765/guide.pdf")
        // A .pdf URL is URL-encoded and appended to the activity's PDF_CONTAINER_URL rather than
        // loaded directly.
        assertEquals(pdf.PDF_CONTAINER_URL + "http%3A%2F%2Flocalhost%3A8765%2Fguide.pdf", shadowOf(pdf.findViewById<WebView>(R.id.webview_viewer)).lastLoadedUrl)
        // A page whose title stays empty is reloaded once, then the loading dialog closes.
        val blank = help("http://localhost:8765/blank")
        val blankLoading = ShadowDialog.getLatestDialog()
        // Its title is always an empty string, so every finish looks untitled.
        val untitled = object : WebView(blank) { override fun getTitle() = "" }
        repeat(2) { shadowOf(blank.findViewById<WebView>(R.id.webview_viewer)).webViewClient.onPageFinished(untitled, "http://localhost:8765/blank") }
        // Two finishes give only one reload: the first retries, the second gives up and closes the
        // dialog.
        assertEquals(1, shadowOf(untitled).reloadInvocations)
        assertFalse(blankLoading.isShowing)
    }
}
