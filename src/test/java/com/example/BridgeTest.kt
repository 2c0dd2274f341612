/*
 * Drives MainActivity.VelrixBridge directly, as the page does, through a freshly launched App. It
 * covers the tab handed over by a launching or new intent, the language setting, the settings
 * merge and clamp with the scheduling they trigger, the per-day activity counts, the partner
 * profile, a full data wipe and the app's version details. Each test starts with WorkManager
 * forgotten, because the settings calls schedule work.
 */
package com.example

import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    @Before
    fun freshStart() = App.forgetWorkManager()

    /**
     * This extra is the one NotificationHelper.post puts on the notification's tap intent.
     */
    private fun openTab(tab: String) = Intent(App.context, MainActivity::class.java).putExtra("velrix.open_tab", tab)

    @Test
    fun launchingIntentOpensItsTabOnce() {
        val app = App(openTab("tools"))
        assertEquals("tools", app.bridge.consumeOpenTab())
        // The tab is handed over once; a second read gives the empty string.
        assertEquals("", app.bridge.consumeOpenTab())
        // A new intent to the running activity, as a notification tap gives, sets a fresh tab to
        // consume.
        app.controller.newIntent(openTab("contact"))
        assertEquals("contact", app.bridge.consumeOpenTab())
        assertEquals("", app.bridge.consumeOpenTab())
    }

    @Test
    fun languageIsHindiOrEnglish() {
        val bridge = App().bridge
        // "hi-IN" is stored as "hi", while an unrecognised language such as "fr" becomes "en".
        bridge.setLanguage("hi-IN")
        assertEquals("hi", bridge.getLanguage())
        assertEquals("hi", JSONObject(bridge.getSettings()).getString("lang"))
        bridge.setLanguage("fr")
        assertEquals("en", bridge.getLanguage())
        assertEquals("en", JSONObject(bridge.getSettings()).getString("lang"))
    }

    @Test
    fun settingsMergeClampAndScheduleTheDailyWork() {
        App.grantNotifications()
        val bridge = App().bridge
        bridge.setLanguage("hi")
        // 2000 minutes is clamped to 1439, which is 23 × 60 + 59, the last minute of a day. "lang"
        // stays "hi" because setSettings merges the given keys into the stored settings.
        bridge.setSettings("""{"notifyEnabled":true,"notifyMinutes":2000}""")
        val settings = JSONObject(bridge.getSettings())
        assertEquals(1439, settings.getInt("notifyMinutes"))
        assertEquals("hi", settings.getString("lang"))
        // With the permission granted, enabling notifications schedules exactly one daily periodic
        // work.
        assertEquals(1, App.dailyWork().size)
        val soon = App.notificationWork().filter { it.periodicityInfo == null }
        // It also schedules a single one-off run with a 60000 ms (one minute) delay.
        assertEquals(listOf(60_000L), soon.map { it.initialDelayMillis })

        // An empty payload leaves the stored settings exactly as they were.
        bridge.setSettings("")
        assertEquals(settings.toString(), bridge.getSettings())
        bridge.setSettings("""{"notifyEnabled":false}""")
        // Turning notifications off cancels the daily work.
        assertTrue(App.dailyWork().isEmpty())
    }

    @Test
    fun activityIsCountedPerDay() {
        val bridge = App().bridge
        bridge.reportTab("tools")
        bridge.reportTab("tools")
        bridge.reportTab("work")
        bridge.reportEvent("form_open")
        // openCount is expected to be 2 although markAppOpened is called only once here, so the
        // launch inside App() already counted one open.
        bridge.markAppOpened()
        val summary = JSONObject(bridge.getActivitySummary())
        assertEquals(2, summary.getInt("openCount"))
        assertEquals(1, summary.getInt("activeDays"))
        // tabViews is 3 from two "tools" reports plus one "work" report. "tools" is the favourite
        // with 2 against 1, and the tabs list is sorted because its order is not fixed.
        assertEquals(3, summary.getInt("tabViews"))
        assertEquals("tools", summary.getString("favouriteTab"))
        assertEquals(listOf("tools", "work"), summary.getJSONArray("tabs").let { t -> List(t.length()) { t.getString(it) } }.sorted())
    }

    @Test
    fun partnerProfileIsStoredAndUnlinked() {
        val bridge = App().bridge
        val profile = JSONObject().put("name", "Asha").put("skill", "design")
            .put("path", JSONArray().put("design")).put("code", "VX-7")
        bridge.setProfile(profile.toString())
        assertEquals(profile.toString(), bridge.getProfile())
        // The profile's "code" field shows up in the settings as profileCode, next to
        // profileLinked.
        assertEquals("VX-7", JSONObject(bridge.getSettings()).getString("profileCode"))
        assertTrue(JSONObject(bridge.getSettings()).getBoolean("profileLinked"))
        bridge.clearProfile()
        assertEquals("", bridge.getProfile())
        assertEquals("", JSONObject(bridge.getSettings()).getString("profileCode"))
        assertFalse(JSONObject(bridge.getSettings()).getBoolean("profileLinked"))
    }

    @Test
    fun clearDataWipesEverythingAndReloads() {
        val app = App()
        app.bridge.setSettings("""{"notifyMinutes":600}""")
        app.bridge.reportTab("tools")
        app.bridge.setProfile("""{"name":"Asha","code":"VX-7"}""")
        app.bridge.clearData()
        // The reload after clearData is posted to the main looper, so it is idled before anything
        // is checked.
        ShadowLooper.idleMainLooper()
        assertEquals(VelrixPrefs.defaultSettings().toString(), app.bridge.getSettings())
        assertEquals(0, JSONObject(app.bridge.getActivitySummary()).getInt("tabViews"))
        assertEquals("", app.bridge.getProfile())
        assertTrue(shadowOf(app.webView).wasClearCacheCalled())
        // After the wipe the page is loaded again from the appassets origin.
        assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(app.webView).lastLoadedUrl)
    }

    @Test
    fun appInfoMatchesTheManifest() {
        val bridge = App().bridge
        val info = App.context.packageManager.getPackageInfo("com.example", 0)
        assertEquals("2.3", bridge.getVersionName())
        assertEquals(info.versionName, bridge.getVersionName())
        // The version name 2.3 and code 14 must agree with what PackageManager reports for the
        // installed package.
        assertEquals(14, bridge.getVersionCode())
        assertEquals(info.longVersionCode, bridge.getVersionCode().toLong())
        assertEquals("com.example", bridge.getPackageName())
        assertTrue(Math.abs(bridge.nowMs() - System.currentTimeMillis()) < 60_000)
    }
}
