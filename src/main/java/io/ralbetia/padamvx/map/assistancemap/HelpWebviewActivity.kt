/*
 * Shows a help page inside a WebView, with the page title in the action bar. onCreate reads a
 * serialized HashMap extra holding the URL and title, sets the title and configures the WebView.
 * The URL is loaded directly, or through an embedded document viewer when it ends in .pdf. A
 * WebViewClient puts the finished URL in the subtitle and closes the loading dialog, after at most
 * one reload when the page comes back with an empty title.
 */
package io.ralbetia.padamvx.map.assistancemap

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.navigation.nodes.ActivityNode
import io.ralbetia.utils.Toolbox

class HelpWebviewActivity : ActivityNode() {

    /**
     * These are keys inside the "extra-hashmap" map, not intent extra names.
     */
    companion object {
        private const val EXTRA_URL: String = "extra-url"
        private const val EXTRA_PAGE_TITLE: String = "extra-page-title"
    }

    override val name get() = "Activity_HELP_WEBVIEW"
    /**
     * WebView does not render PDFs itself, so PDF links are opened through this viewer. The target
     * URL is appended encoded, as a query value.
     */
    val PDF_CONTAINER_URL = "https://docs.google.com/viewer?embedded=true&url="

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_webview_info)
        // The extra must be a HashMap<String, Any> with String values under both keys. A missing
        // extra, another type or a missing key makes the casts throw.
        intent.getSerializableExtra("extra-hashmap")
            .let { map ->
                map as HashMap<String, Any>
                initView(
                    url = map[EXTRA_URL] as String,
                    title = map[EXTRA_PAGE_TITLE] as String)
            }
    }

    private fun initView(title: String, url : String) {
        initTitle(title)
        initWebViewPage(url)
    }

    private fun initTitle(title: String) {
        // This needs an action bar from the theme; if there is none, the !! throws.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = title
    }

    internal fun initWebViewPage(url: String) {
        // The dialog is shown before loading starts and is dismissed only in onPageFinished.
        val loading = Toolbox.showLoadingDialog(this)
        var pageIsLoaded = false
        // This is captured by the client below and limits the empty-title reload to one per
        // initWebViewPage call.
        var hasReloaded = false
        findViewById<WebView>(R.id.webview_viewer).invalidate()
        findViewById<WebView>(R.id.webview_viewer).settings.javaScriptEnabled =
            true
        findViewById<WebView>(R.id.webview_viewer).settings.loadWithOverviewMode =
            true
        findViewById<WebView>(R.id.webview_viewer).settings.builtInZoomControls =
            true
        findViewById<WebView>(R.id.webview_viewer).settings
            .displayZoomControls = false
        loadUrl(url)
        findViewById<WebView>(R.id.webview_viewer).setWebViewClient(object: WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                pageIsLoaded = true
            }

            override fun onPageFinished(view: WebView, url: String) {

                // For PDFs this is the viewer URL, not the original link.
                supportActionBar!!.subtitle = url
                // An empty title reloads the page once and keeps the loading dialog up. The dialog
                // closes when a load finishes with a non-empty title, or after that one reload.
                if (view.title == "" && !hasReloaded) {
                    hasReloaded = true
                    view.reload()
                } else {
                    loading.dismiss()
                }
            }
        })
    }

    private fun loadUrl(url : String){
        // The check is case-sensitive and looks at the end of the whole string, so names ending in
        // ".PDF" or followed by a query load directly. Uri.encode escapes characters such as ':'
        // and '/', so the whole target stays one url query value.
        if (url.endsWith(".pdf")) {
            findViewById<WebView>(R.id.webview_viewer).loadUrl(
                PDF_CONTAINER_URL + Uri.encode(url)
            )
        } else {
            // The wide viewport is turned on only for pages loaded directly, not for the PDF
            // viewer.
            findViewById<WebView>(R.id.webview_viewer).settings.useWideViewPort = true
            findViewById<WebView>(R.id.webview_viewer).loadUrl(url)
        }
    }
}
