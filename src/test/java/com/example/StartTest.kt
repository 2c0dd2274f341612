/*
 * Robolectric tests of the WebView shell. The page first loads from the appassets origin, and the
 * WebViewClient serves files from assets under that origin. Links to any other host go to an
 * external activity through ACTION_VIEW instead of loading in the WebView. The back button walks
 * the WebView's history first and finishes the activity once there is nothing left.
 */
package com.example

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun freshStart() = App.forgetWorkManager()

    /**
     * A main-frame GET with a user gesture and no headers, built by hand because the tests call
     * the WebViewClient directly.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startServesThePageFromAssetsAndHandsOtherHostsOn() {
        val app = App()
        val shadow = shadowOf(app.webView)
        assertEquals("https://appassets.androidplatform.net/index.html", shadow.lastLoadedUrl)

        val client = shadow.webViewClient
        // index.html is served from assets as text/html, and the page's script refers to
        // window.VelrixBridge.
        val page = client.shouldInterceptRequest(app.webView, request("https://appassets.androidplatform.net/index.html"))!!
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.bufferedReader().readText().contains("window.VelrixBridge"))
        // A file missing from assets gives null, which leaves the request to the WebView itself.
        assertNull(client.shouldInterceptRequest(app.webView, request("https://appassets.androidplatform.net/missing.js")))

        assertFalse(client.shouldOverrideUrlLoading(app.webView, request("https://appassets.androidplatform.net/index.html")))
        // false means the WebView loads the URL itself; true means the app handled it, here with
        // an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(app.webView, request("https://example.org/page")))
        val opened = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/page", opened.dataString)

        // checkActivities(true) makes startActivity fail when no app resolves the link, and the
        // client still returns true, so the link never loads in the WebView.
        shadowOf(App.context).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(app.webView, request("https://example.org/no-app")))
    }

    @Test
    fun backGoesThroughTheWebViewHistoryThenLeaves() {
        val app = App()
        shadowOf(app.webView).pushEntryToHistory("https://appassets.androidplatform.net/index.html")
        shadowOf(app.webView).pushEntryToHistory("https://appassets.androidplatform.net/index.html#work")
        // With two history entries, back calls goBack and the activity stays open.
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(app.webView).goBackInvocations)
        assertFalse(app.activity.isFinishing)
        app.activity.onBackPressedDispatcher.onBackPressed()
        // At the first entry, with no history left, back finishes the activity.
        assertTrue(app.activity.isFinishing)

        shadowOf(app.webView).pushEntryToHistory("https://appassets.androidplatform.net/index.html#work")
        app.activity.onBackPressedDispatcher.onBackPressed()
        // After a new history entry, back goes through the WebView again, giving the second
        // goBack.
        assertEquals(2, shadowOf(app.webView).goBackInvocations)
    }
}
