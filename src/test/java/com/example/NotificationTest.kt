/*
 * Robolectric tests of the daily notification from start to end. They cover the permission request
 * and what its grant sets up, and the worker posting a template line with its once-a-day and
 * permission rules. They also cover the LLM line fetched through GroqClient from GroqStub on
 * loopback, a prefetched line, the test notification and the key ring never reaching the page.
 * groq.keys and groq.url are JVM-wide system properties, so tearDown clears them after every test.
 */
package com.example

import android.Manifest
import android.app.Notification
import android.content.pm.PackageManager
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import groq.GroqStub
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NotificationTest {

    /**
     * Null in tests that never call llm(); tearDown then has nothing to stop.
     */
    private var server: HttpServer? = null

    @Before
    fun freshStart() = App.forgetWorkManager()

    @After
    fun tearDown() {
        server?.stop(0)
        System.clearProperty("groq.keys")
        System.clearProperty("groq.url")
    }

    /** The LLM stand-in, accepting only "good"; the key ring tries "bad" first. */
    private fun llm() {
        // Port 0 lets the OS pick a free port, which is read back for the URL on the next line.
        server = GroqStub.start(0, listOf("good"))
        System.setProperty("groq.url", "http://127.0.0.1:${server!!.address.port}/openai/v1/chat/completions")
        // "bad" gets a 401 from GroqStub, which GroqClient treats as refused, so every LLM test
        // also goes through key rotation to "good".
        System.setProperty("groq.keys", "bad,good")
    }

    private fun notificationsOn(vararg tabs: String) {
        App.grantNotifications()
        VelrixPrefs.saveSettings(App.context, VelrixPrefs.defaultSettings().put("notifyEnabled", true))
        // Each recorded view counts toward the favourite tab that both the template line and the
        // LLM summary are built on.
        tabs.forEach { VelrixPrefs.recordTab(App.context, it) }
    }

    private fun body(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun permissionIsAskedAndItsGrantSetsUpTheDailyNotification() {
        val app = App()
        assertFalse(app.bridge.hasNotificationPermission())
        // The request returns false because the permission is not granted yet, and it asks with
        // request code 4101.
        assertFalse(app.bridge.requestNotificationPermission())
        val asked = shadowOf(app.activity).lastRequestedPermission
        assertEquals(4101, asked.requestCode)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())

        val nm = App.notificationManager
        // Deleting every channel lets the test see that the grant creates exactly one again.
        nm.notificationChannels.forEach { nm.deleteNotificationChannel(it.id) }
        // Saving notifyEnabled straight into prefs schedules nothing, so the daily work only
        // appears after the grant below.
        VelrixPrefs.saveSettings(App.context, VelrixPrefs.settings(App.context).put("notifyEnabled", true))
        assertTrue(App.dailyWork().isEmpty())
        // The permission is granted in the shadow before the result is delivered, as the system
        // would do.
        App.grantNotifications()
        app.activity.onRequestPermissionsResult(
            4101, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        assertTrue(app.bridge.hasNotificationPermission())
        assertTrue(VelrixPrefs.hasAskedNotificationPermission(App.context))
        assertEquals(1, nm.notificationChannels.size)
        assertEquals(1, App.dailyWork().size)
        ShadowLooper.idleMainLooper()
        // The page learns about the grant through a JavaScript custom event whose detail is
        // 'true'.
        assertTrue(shadowOf(app.webView).lastEvaluatedJavascript.contains("'velrix:notify-permission',{detail:'true'}"))

        assertTrue(app.bridge.areNotificationsEnabled())
        // The user's notification switch is separate from the permission, and the bridge reflects
        // it.
        shadowOf(nm).setNotificationsEnabled(false)
        assertFalse(app.bridge.areNotificationsEnabled())
        app.bridge.openNotificationSettings()
        val screen = shadowOf(app.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, screen.action)
        assertEquals("com.example", screen.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun workerPostsTheTemplateLineOnceADayAndOnlyWithPermission() {
        notificationsOn("tools", "tools", "work")
        App.runWorker()
        val posted = App.notifications.single()
        assertEquals("Velrix Studio", posted.extras.getString(Notification.EXTRA_TITLE))
        // Tools viewed twice against Work once makes Tools the favourite; with no keys set, the
        // line is the English template.
        assertEquals("You keep coming back to Tools. A couple of new ones are in there.", body(posted))
        assertEquals("tools", shadowOf(posted.contentIntent).savedIntent.getStringExtra("velrix.open_tab"))

        App.notificationManager.cancelAll()
        // A second run on the same day posts nothing.
        App.runWorker()
        assertTrue(App.notifications.isEmpty())

        // Resetting the last-notified time removes the once-a-day block, so the denied permission
        // alone must stop this run.
        VelrixPrefs.markNotified(App.context, 0L)
        shadowOf(App.context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        App.runWorker()
        assertTrue(App.notifications.isEmpty())
    }

    @Test
    fun workerPostsTheLlmLineInHinglishWhenChosen() {
        notificationsOn("work")
        VelrixPrefs.setLanguage(App.context, "hi")
        App.runWorker()
        // Without keys, the Hinglish template line for the work tab is used.
        assertEquals("Aap kaam dekh rahe thay — ek naya featured project aaya hai.", body(App.notifications.single()))

        App.notificationManager.cancelAll()
        VelrixPrefs.markNotified(App.context, 0L)
        llm()
        App.runWorker()
        // With keys set, GroqStub finds "Sabse zyada dekha gaya tab: Kaam" in the Hindi summary,
        // and its reply becomes the posted line.
        assertEquals("Kaam mein kuch naya aaya hai, dekh lo.", body(App.notifications.single()))
    }

    @Test
    fun workerPostsTheLlmLineThroughTheKeyRing() {
        notificationsOn("tools", "tools", "work")
        llm()
        App.runWorker()
        assertEquals("Your Tools tab has something new waiting for you.", body(App.notifications.single()))
    }

    @Test
    fun prefetchQueuesTheNextNotificationsLine() {
        notificationsOn("services")
        llm()
        val app = App()
        app.bridge.prefetchNotification()
        val until = System.currentTimeMillis() + 10_000
        // The prefetch finishes off the main thread, so this polls for up to 10 seconds until a
        // queued line appears.
        while (VelrixPrefs.pendingNotification(App.context) == null && System.currentTimeMillis() < until) Thread.sleep(50)
        // With the keys removed before the run, the posted LLM line can only be the queued one,
        // and posting it consumes the queue.
        System.clearProperty("groq.keys")
        App.runWorker()
        assertEquals("Your Services tab has something new waiting for you.", body(App.notifications.single()))
        assertEquals(null, VelrixPrefs.pendingNotification(App.context))
    }

    @Test
    fun testNotificationPostsNow() {
        notificationsOn()
        // The network is marked online first because the run that testNotification enqueues waits
        // on the network constraint.
        App.online()
        App().bridge.testNotification()
        App.awaitWorker()
        assertEquals(1, App.notifications.size)
    }

    @Test
    fun keyRingIsCountedButNeverHandedToThePage() {
        val bridge = App().bridge
        assertEquals(0, JSONObject(bridge.keyRingStatus()).getInt("configured"))
        System.setProperty("groq.keys", "one, two")
        // "one, two" is trimmed into two keys, yet getGroqKeys gives "[]" and getGroqKey gives "".
        assertEquals(2, JSONObject(bridge.keyRingStatus()).getInt("configured"))
        assertEquals("[]", bridge.getGroqKeys())
        assertEquals("", bridge.getGroqKey())
    }
}
