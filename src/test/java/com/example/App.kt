/*
 * Launches MainActivity under Robolectric as a real start would, then reaches into it for the
 * WebView and the JavaScript bridge the page calls. The companion holds helpers the tests share:
 * notification state, permission granting, a simulated online network and WorkManager inspection.
 * forgetWorkManager must run before a test touches WorkManager. runWorker then marks the network
 * online, enqueues a run with no delay and waits for it to finish.
 */
package com.example

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Starts the app as the system would and reaches what the page reaches. */
class App(intent: Intent? = null) {
    /**
     * setup() drives the activity through create, start, resume and visible, so the WebView and
     * its bridge already exist.
     */
    val controller: ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity = controller.get()
    /**
     * Assumes the WebView is the first child of the content view; the cast fails otherwise.
     */
    val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    /**
     * This is the same object the page calls as window.VelrixBridge, so tests call its methods
     * directly.
     */
    val bridge = shadowOf(webView).getJavascriptInterface("VelrixBridge") as MainActivity.VelrixBridge

    companion object {
        val context: Application get() = RuntimeEnvironment.getApplication()
        val notificationManager: NotificationManager get() = context.getSystemService(NotificationManager::class.java)!!
        val notifications: List<android.app.Notification> get() = shadowOf(notificationManager).allNotifications

        /** Each test is a fresh start of the process: forget the last test's WorkManager. */
        fun forgetWorkManager() {
            // Both static slots WorkManagerImpl may fill are cleared. They outlive each test's
            // Application, so otherwise a test would get the previous test's instance and
            // database.
            for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
                val field = WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }
                (field.get(null) as WorkManagerImpl?)?.workDatabase?.close()
                // With both slots null, the next getInstance initialises again through
                // VelrixApplication's Configuration.Provider.
                field.set(null, null)
            }
        }

        fun grantNotifications() = shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        /** The device is online, so WorkManager's network constraint is met. */
        fun online() {
            val cm = context.getSystemService(ConnectivityManager::class.java)!!
            // Both INTERNET and VALIDATED are set on the active network, which WorkManager's
            // connected-network constraint looks for.
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }

        /** Every NotificationWorker run that WorkManager holds, daily or one-off. */
        fun notificationWork(): List<WorkInfo> = WorkManager.getInstance(context)
            .getWorkInfosByTag(NotificationWorker::class.java.name).get()

        /**
         * "Due now" means no periodicity and a zero initial delay. This leaves out the daily work
         * and delayed one-off runs, such as the one-minute run BridgeTest sees.
         */
        private fun oneOffWork(): List<WorkInfo> =
            notificationWork().filter { it.periodicityInfo == null && it.initialDelayMillis == 0L }

        /** Waits until WorkManager has run every one-off NotificationWorker due now. */
        fun awaitWorker() {
            // The 15-second limit turns a stuck worker into failing assertions instead of a hung
            // test.
            val until = System.currentTimeMillis() + 15_000
            while (oneOffWork().any { !it.state.isFinished } && System.currentTimeMillis() < until) {
                // Idling the main looper delivers main-thread callbacks, and the sleep gives
                // WorkManager's background threads time to run.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            // One last idle flushes anything the worker posted to the main thread just as it
            // finished.
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** Runs NotificationWorker once, as WorkManager runs it. */
        fun runWorker() {
            online()
            // A delay of 0 is what makes oneOffWork, and so awaitWorker, wait for this run.
            NotificationWorker.runOnceSoon(context, 0L)
            awaitWorker()
        }

        /**
         * Finished entries, cancelled ones included, are filtered out, so cancelling the daily
         * work leaves this list empty.
         */
        fun dailyWork(): List<WorkInfo> = WorkManager.getInstance(context)
            .getWorkInfosForUniqueWork(NotificationWorker.UNIQUE_PERIODIC).get()
            .filter { !it.state.isFinished }
    }
}
