/*
 * Hosts one WebView that serves a bundled web app from the assets "web" folder under a virtual
 * https host, and gives that page a JavaScript bridge to native settings, notifications, activity
 * stats, updates and data wiping. onCreate sets up the WebView and then loads index.html.
 * shouldInterceptRequest maps requests for appHost to asset files, and shouldOverrideUrlLoading
 * hands every other host to external apps. Messages from native code to the page go through
 * dispatchToWeb and handleIntent, which post window CustomEvents built with jsStringLiteral. Calls
 * from the page arrive through VelrixBridge, which mostly wraps VelrixPrefs, NotificationHelper
 * and NotificationWorker. The nullable webView field is shared by all of these and is cleared in
 * onDestroy.
 */
package com.example

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.core.app.ActivityCompat
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    /**
     * Nullable so that posted callbacks and bridge calls arriving after onDestroy turn into no-ops
     * through the safe calls.
     */
    private var webView: WebView? = null
    /**
     * Virtual host for the bundled app. Requests to it are answered from assets in
     * shouldInterceptRequest, and it is the only host shouldOverrideUrlLoading keeps inside the
     * WebView.
     */
    private val appHost = "appassets.androidplatform.net"
    /**
     * Passed to requestPermissions in requestNotificationPermission and matched in
     * onRequestPermissionsResult, which ignores results carrying any other code.
     */
    private val notifPermissionRequestCode = 4101

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        @Suppress("DEPRECATION")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != notifPermissionRequestCode) return
        // Only the first result is read because the request asks for a single permission. An empty
        // array, as from a cancelled dialog, counts as denied.
        val granted = grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        // Recorded as asked whatever the outcome. The channel and worker are set up only on a
        // grant, but the page hears the result either way.
        VelrixPrefs.markAskedNotificationPermission(this)
        if (granted) {
            NotificationHelper.ensureChannel(this)
            NotificationWorker.schedule(this)
        }
        // Tell the page about the result.
        dispatchToWeb("velrix:notify-permission", granted.toString())
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Draw the WebView behind the system bars.
        try {
            enableEdgeToEdge()
        } catch (e: Throwable) {
            Log.e("Velrix", "EdgeToEdge error", e)
        }

        // A channel failure is logged and startup continues, so the page still loads.
        try {
            NotificationHelper.ensureChannel(this)
        } catch (e: Throwable) {
            Log.e("Velrix", "Channel setup failed", e)
        }

        // The field is assigned before the back callback and handleIntent are wired, because both
        // read webView rather than the local.
        val wv = WebView(this)
        webView = wv
        wv.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        wv.setBackgroundColor(Color.parseColor("#05030A"))

        with(wv.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            // Security hardening — no cross-origin access from file:// URLs.
            @Suppress("DEPRECATION")
            allowFileAccessFromFileURLs = false
            @Suppress("DEPRECATION")
            allowUniversalAccessFromFileURLs = false
            cacheMode = WebSettings.LOAD_DEFAULT
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            displayZoomControls = false
        }

        // Exposed to every page loaded here as window.VelrixBridge. Its methods run on a WebView
        // background thread, not the UI thread, which is why UI work inside the bridge is posted.
        wv.addJavascriptInterface(VelrixBridge(), "VelrixBridge")

        wv.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest?
            ): Boolean {
                // A null request returns false, so the WebView loads it normally.
                val url = request?.url ?: return false
                if (url.host == appHost) return false
                // Other hosts never load in the WebView: an app opens them, or nothing does.
                try {
                    // If no app handles the URL, the exception is caught and logged. Returning
                    // true cancels the in-WebView load in both cases.
                    startActivity(Intent(Intent.ACTION_VIEW, url))
                } catch (e: Exception) {
                    Log.e("Velrix", "Could not open external URL: $url", e)
                }
                return true
            }

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // Returning null for other hosts lets the WebView fetch them from the network
                // itself.
                val uri = request?.url ?: return null
                if (uri.host != appHost) return null

                var path = uri.path ?: ""
                if (path.isEmpty() || path == "/") path = "/index.html"
                val assetFile = "web$path"

                return try {
                    val stream = assets.open(assetFile)
                    // The MIME type is picked by a case-sensitive suffix match, so "logo.PNG"
                    // falls through to application/octet-stream.
                    val mime = when {
                        path.endsWith(".html") -> "text/html"
                        path.endsWith(".js") || path.endsWith(".mjs") -> "application/javascript"
                        path.endsWith(".css") -> "text/css"
                        path.endsWith(".png") -> "image/png"
                        path.endsWith(".jpg") || path.endsWith(".jpeg") -> "image/jpeg"
                        path.endsWith(".svg") -> "image/svg+xml"
                        path.endsWith(".json") -> "application/json"
                        path.endsWith(".ico") -> "image/x-icon"
                        path.endsWith(".woff2") -> "font/woff2"
                        path.endsWith(".woff") -> "font/woff"
                        else -> "application/octet-stream"
                    }
                    val headers = mapOf(
                        "Access-Control-Allow-Origin" to "*",
                        "Cache-Control" to "no-cache"
                    )
                    // Every asset is reported as 200 with a UTF-8 charset, whatever its type.
                    @Suppress("DEPRECATION")
                    WebResourceResponse(mime, "UTF-8", 200, "OK", headers, stream)
                } catch (e: Exception) {
                    // assets.open throws for a missing file. The resulting null makes the WebView
                    // try the real network for that URL.
                    Log.w("Velrix", "Asset not found: $assetFile", e)
                    null
                }
            }

            // Only calls super, so page completion triggers no native work.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
            }
        }

        wv.webChromeClient = object : WebChromeClient() {}

        // Modern back dispatcher — route back into WebView history before closing the app.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // With no history left, the callback disables itself and re-dispatches so the default
            // back action runs. It then re-enables itself so later presses come back here first.
            override fun handleOnBackPressed() {
                if (webView?.canGoBack() == true) {
                    webView?.goBack()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })

        // The WebView is the entire content view.
        setContentView(wv)

        // Track app opens.
        try {
            // Counts a native open and reschedules the worker on every onCreate. Any failure here
            // is swallowed silently.
            VelrixPrefs.markAppOpened(this)
            // Make sure the notification worker is running whenever the app is opened.
            NotificationWorker.schedule(this)
        } catch (_: Throwable) {}

        // Capture the tab to open from the launching intent.
        handleIntent(intent)

        // Loaded after handleIntent, so a launch tab is already in prefs. The JS event may fire
        // before the page has listeners, and consumeOpenTab lets the page pick the tab up
        // afterwards.
        wv.loadUrl("https://$appHost/index.html")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newest intent rather than the
        // launching one.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // A missing or blank extra stores nothing and fires no event.
        val tab = intent?.getStringExtra("velrix.open_tab")
        if (!tab.isNullOrBlank()) {
            VelrixPrefs.setOpenTab(this, tab)
            // If page is already loaded, navigate via JS event as well.
            webView?.let { wv ->
                wv.post {
                    try {
                        wv.evaluateJavascript(
                            "window.dispatchEvent(new CustomEvent('velrix:open-tab',{detail:${jsStringLiteral(tab)}}));",
                            null
                        )
                    } catch (_: Throwable) {}
                }
            }
        }
    }

    /**
     * WebView timers and media pause and resume together with the activity.
     */
    override fun onResume() { super.onResume(); webView?.onResume() }
    override fun onPause() { super.onPause(); webView?.onPause() }

    override fun onDestroy() {
        // Destroyed before super, then nulled so any queued posts fall through their safe calls.
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    /**
     * The result reaches the page as a string. For example, "true" becomes event.detail ===
     * 'true', not a boolean.
     */
    private fun dispatchToWeb(eventName: String, detail: String) {
        // If webView is already null, nothing is posted. Inside the callback the field is read
        // again in case the activity was destroyed in between.
        webView?.post {
            try {
                webView?.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent(${jsStringLiteral(eventName)},{detail:${jsStringLiteral(detail)}}));",
                    null
                )
            } catch (_: Throwable) {}
        }
    }

    private fun jsStringLiteral(value: String): String {
        // Escape backslash, single quote, newlines and HTML-sensitive characters so the string
        // is safe to embed inside a single-quoted JS literal stitched into another JS string.
        val escaped = value
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("<", "\\u003c")
            .replace(">", "\\u003e")
        return "'$escaped'"
    }

    /**
     * Inner class, so its methods can reach the activity's context, webView and helpers. Most
     * methods catch every exception and return a fallback, so no Java exception reaches the page.
     */
    inner class VelrixBridge {

        /** Keys are not exposed to the WebView; always returns an empty list. */
        @JavascriptInterface
        fun getGroqKeys(): String = "[]"

        /** Single-key accessor — deliberately returns empty. */
        @JavascriptInterface
        fun getGroqKey(): String = ""

        /** Current language code. */
        @JavascriptInterface
        fun getLanguage(): String = try {
            VelrixPrefs.language(this@MainActivity)
        } catch (_: Exception) { "en" }

        @JavascriptInterface
        fun setLanguage(lang: String?) {
            try {
                // A null language is stored as "en". The channel is then re-ensured after the
                // stored language changes.
                VelrixPrefs.setLanguage(this@MainActivity, lang ?: "en")
                // Set up the notification channel again after the language change.
                NotificationHelper.ensureChannel(this@MainActivity)
            } catch (_: Exception) {}
        }

        @JavascriptInterface
        fun getVersionName(): String = "2.3"

        @JavascriptInterface
        fun getPackageName(): String = try {
            // Falls back to an empty string if the context lookup throws.
            applicationContext.packageName
        } catch (_: Exception) { "" }

        /** Returns the stored settings as JSON. */
        @JavascriptInterface
        fun getSettings(): String = try {
            // Any read or parse failure returns the default settings rather than an error.
            VelrixPrefs.settings(this@MainActivity).toString()
        } catch (_: Exception) { VelrixPrefs.defaultSettings().toString() }

        /** Merges the given JSON into the stored settings and saves them. */
        @JavascriptInterface
        fun setSettings(json: String?) {
            // A blank payload is ignored. Malformed JSON throws and is only logged, leaving the
            // stored settings untouched.
            try {
                if (json.isNullOrBlank()) return
                val parsed = JSONObject(json)
                val merged = VelrixPrefs.settings(this@MainActivity)
                // Shallow merge: top-level keys from the payload overwrite stored ones, and stored
                // keys absent from the payload survive. notifyMinutes is then clamped, e.g.
                // missing or non-numeric gives 540, 1500 gives 1439, and -5 gives 0.
                for (k in parsed.keys()) {
                    try { merged.put(k, parsed.get(k)) } catch (_: Exception) {}
                }
                // Clamp notifyMinutes into a valid minute-of-day.
                merged.put("notifyMinutes", merged.optInt("notifyMinutes", 9 * 60).coerceIn(0, 23 * 60 + 59))
                // Read from storage before saveSettings runs. Read after the save, it would always
                // equal newEnabled, and the immediate notification would never fire.
                val priorEnabled = VelrixPrefs.settings(this@MainActivity).optBoolean("notifyEnabled", false)
                val newEnabled = merged.optBoolean("notifyEnabled", false)
                VelrixPrefs.saveSettings(this@MainActivity, merged)
                // Rescheduled on every save, whether notifications are on or off.
                NotificationWorker.schedule(this@MainActivity)
                // Only an off-to-on change with permission already granted sends one right away.
                // Turning it on without permission waits for the normal schedule.
                if (!priorEnabled && newEnabled && NotificationHelper.hasPermission(this@MainActivity)) {
                    // Just turned on — send one right away.
                    NotificationWorker.runOnceSoon(this@MainActivity, 1L)
                }
            } catch (e: Exception) {
                Log.e("Velrix", "setSettings failed", e)
            }
        }

        /**
         * Asks for POST_NOTIFICATIONS on Android 13+. On older Android versions returns true.
         */
        @JavascriptInterface
        fun requestNotificationPermission(): Boolean {
            return try {
                // A false return only means the dialog is being shown. The actual answer reaches
                // the page later as the velrix:notify-permission event from
                // onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    true
                } else if (NotificationHelper.hasPermission(this@MainActivity)) {
                    true
                } else {
                    // requestPermissions is called on the UI thread because bridge calls arrive on
                    // a background thread.
                    runOnUiThread {
                        try {
                            ActivityCompat.requestPermissions(
                                this@MainActivity,
                                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                                notifPermissionRequestCode
                            )
                        } catch (e: Exception) {
                            Log.e("Velrix", "Permission request failed", e)
                            // On a failed request the page still gets a "false" event, so it is
                            // not left waiting.
                            dispatchToWeb("velrix:notify-permission", "false")
                        }
                    }
                    false
                }
            } catch (_: Exception) { false }
        }

        /** Whether POST_NOTIFICATIONS has been granted. */
        @JavascriptInterface
        fun hasNotificationPermission(): Boolean = try {
            NotificationHelper.hasPermission(this@MainActivity)
        } catch (_: Exception) { false }

        // ─── In-app updates ─────────────────────────────────────────────────────

        /**
         * Hands the update URL and its expected SHA-256 to [UpdateInstaller] and returns
         * its status string.
         */
        @JavascriptInterface
        fun installUpdate(payload: String): String {
            return try {
                val json = JSONObject(payload)
                val url = json.optString("url", "")
                val sha = json.optString("sha256", "")
                // Malformed JSON yields "bad_payload", a missing url yields "bad_url", and a null
                // status from start yields "". An empty sha256 is still passed through.
                if (url.isEmpty()) return "bad_url"
                UpdateInstaller.start(this@MainActivity, url, sha) ?: ""
            } catch (e: Exception) {
                Log.e("Velrix", "installUpdate failed", e)
                "bad_payload"
            }
        }

        /** True if the app is currently allowed to request package-install intents. */
        @JavascriptInterface
        fun canInstallPackages(): Boolean = try {
            // Below API 26 this returns true without asking the package manager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                packageManager.canRequestPackageInstalls()
            } else true
        } catch (_: Exception) { false }

        /** Whether the system will actually show notifications for this app. */
        @JavascriptInterface
        fun areNotificationsEnabled(): Boolean = try {
            NotificationHelper.areNotificationsEnabled(this@MainActivity)
        } catch (_: Exception) { false }

        /**
         * Opens the system's notification-settings screen for this app.
         * Falls back to the app-details screen below Android 8.
         */
        @JavascriptInterface
        fun openNotificationSettings() {
            try {
                // API 26 and up opens the app's notification settings page. Older versions open
                // the app-details page, addressed by a package: URI.
                val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                        putExtra(Settings.EXTRA_APP_PACKAGE, applicationContext.packageName)
                    }
                } else {
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.parse("package:" + applicationContext.packageName)
                    }
                }
                // NEW_TASK is added to the intent before it is started.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (e: Exception) {
                Log.e("Velrix", "Could not open notification settings", e)
            }
        }

        /** Records a tab view reported by the page. */
        @JavascriptInterface
        fun reportTab(tab: String?) {
            // Blank or null tabs are skipped, so they never reach the activity record.
            try { if (!tab.isNullOrBlank()) VelrixPrefs.recordTab(this@MainActivity, tab) } catch (_: Exception) {}
        }

        /** Records an event reported by the page. */
        @JavascriptInterface
        fun reportEvent(type: String?) {
            try { if (!type.isNullOrBlank()) VelrixPrefs.recordEvent(this@MainActivity, type) } catch (_: Exception) {}
        }

        @JavascriptInterface
        fun markAppOpened() {
            try { VelrixPrefs.markAppOpened(this@MainActivity) } catch (_: Exception) {}
        }

        /** Returns the rolling activity summary as JSON. */
        @JavascriptInterface
        fun getActivitySummary(): String {
            // Missing counters default to 0, and a missing days object becomes empty before
            // reaching the VelrixActivity helpers. Any failure returns "{}".
            return try {
                val a = VelrixPrefs.activity(this@MainActivity)
                val sum = JSONObject()
                sum.put("openCount", a.optInt("openCount", 0))
                sum.put("firstSeenAt", a.optLong("firstSeenAt", 0L))
                sum.put("lastOpenedAt", a.optLong("lastOpenedAt", 0L))
                val days = a.optJSONObject("days") ?: JSONObject()
                sum.put("activeDays", VelrixActivity.countDays(days))
                sum.put("tabViews", VelrixActivity.totalTabViews(days))
                sum.put("favouriteTab", VelrixActivity.favouriteTab(days))
                sum.put("tabs", VelrixActivity.distinctTabs(days))
                sum.toString()
            } catch (_: Exception) { "{}" }
        }

        /** Returns and clears the pending tab to open, or empty string if none pending. */
        @JavascriptInterface
        fun consumeOpenTab(): String {
            // Read then removed, so a pending tab is returned once and later calls get "" until
            // handleIntent stores another. The removal is written asynchronously by apply.
            return try {
                val prefs = VelrixPrefs.get(this@MainActivity)
                val t = prefs.getString(VelrixPrefs.KEY_OPEN_TAB, null) ?: ""
                if (t.isNotEmpty()) prefs.edit().remove(VelrixPrefs.KEY_OPEN_TAB).apply()
                t
            } catch (_: Exception) { "" }
        }

        // ── Notification personalisation ──

        /** Returns the stored user profile as a JSON string (empty if not set). */
        @JavascriptInterface
        fun getProfile(): String = try {
            // Returns "" both when no profile is stored and when reading fails.
            VelrixPrefs.profile(this@MainActivity)?.toString() ?: ""
        } catch (_: Exception) { "" }

        /** Persists the user notification profile. Expects JSON. */
        @JavascriptInterface
        fun setProfile(json: String?) {
            try {
                // A blank payload is ignored. Invalid JSON throws inside JSONObject and is
                // swallowed, so the stored profile stays as it was.
                if (!json.isNullOrBlank()) VelrixPrefs.saveProfile(this@MainActivity, JSONObject(json))
            } catch (_: Exception) {}
        }

        @JavascriptInterface
        fun clearProfile() {
            try { VelrixPrefs.clearProfile(this@MainActivity) } catch (_: Exception) {}
        }

        /** Wipes all local prefs + WebView storage, then reloads the start page. */
        @JavascriptInterface
        fun clearData() {
            // Prefs are cleared immediately on the bridge thread. WebView cache, history, web
            // storage and cookies are cleared on the UI thread, followed by a fresh load of the
            // start page.
            try {
                VelrixPrefs.clearAll(this@MainActivity)
                webView?.post {
                    try {
                        webView?.clearCache(true)
                        webView?.clearHistory()
                        WebStorage.getInstance().deleteAllData()
                        CookieManager.getInstance().removeAllCookies(null)
                        webView?.loadUrl("https://$appHost/index.html")
                    } catch (e: Exception) {
                        Log.e("Velrix", "Web storage clear failed", e)
                    }
                }
            } catch (e: Exception) {
                Log.e("Velrix", "clearData failed", e)
            }
        }

        /** Current time in epoch millis. */
        @JavascriptInterface
        fun nowMs(): Long = System.currentTimeMillis()

        /**
         * Generates the next notification text in the background and stores it as pending.
         */
        @JavascriptInterface
        fun prefetchNotification() {
            // Returns silently unless notifications are enabled, keys are configured and
            // permission is granted. Inputs are read on the calling thread, and text generation
            // runs on a new thread, so the bridge call returns at once.
            try {
                if (!VelrixPrefs.settings(this@MainActivity).optBoolean("notifyEnabled", false)) return
                if (!GroqClient.hasKeys()) return
                if (!NotificationHelper.hasPermission(this@MainActivity)) return
                val lang = VelrixPrefs.normaliseLanguage(VelrixPrefs.language(this@MainActivity))
                val days = VelrixPrefs.activity(this@MainActivity).optJSONObject("days") ?: JSONObject()
                val profile = VelrixPrefs.profile(this@MainActivity)
                Thread {
                    try {
                        val summary = VelrixNotificationCopy.summaryForPrompt(lang, days, profile)
                        val raw = GroqClient.complete(
                            VelrixNotificationCopy.systemPrompt(lang), summary
                        )
                        // A null or blank result leaves any earlier pending notification in place.
                        val clean = if (raw != null) VelrixNotificationCopy.sanitise(raw) else ""
                        if (clean.isNotBlank()) {
                            VelrixPrefs.setPendingNotification(
                                this@MainActivity, VelrixNotificationCopy.title(lang), clean
                            )
                        }
                    } catch (e: Exception) {
                        Log.w("Velrix", "Prefetch failed", e)
                    }
                }.start()
            } catch (e: Exception) {
                Log.w("Velrix", "prefetchNotification failed", e)
            }
        }

        /** Forces a notification to fire now so the user can verify everything is working. */
        @JavascriptInterface
        fun testNotification() {
            // Passes 0L, where the off-to-on path in setSettings passes 1L.
            try { NotificationWorker.runOnceSoon(this@MainActivity, 0L) } catch (_: Exception) {}
        }

        @JavascriptInterface
        fun keyRingStatus(): String = try {
            // Only the number of configured keys is reported, with a fallback of 0 if that lookup
            // throws.
            JSONObject().apply { put("configured", GroqClient.keyCount()) }.toString()
        } catch (_: Exception) { """{"configured":0}""" }

        @JavascriptInterface
        fun getVersionCode(): Int = 14
    }
}
