/*
 * Owns the single notification channel and posts the daily notification through it. post first
 * calls ensureChannel, so the channel exists and carries the current language's name. It then
 * wraps an intent for MainActivity carrying the tab under "velrix.open_tab" in a PendingIntent and
 * posts under a fixed ID. hasPermission and areNotificationsEnabled are separate checks: the first
 * is the runtime permission, the second is the user's switch in system settings.
 */
package com.example

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * The app's notification channel, the POST_NOTIFICATIONS permission and
 * posting the daily notification.
 */
object NotificationHelper {

    private const val TAG = "VelrixNotify"
    private const val CHANNEL_ID = "velrix_daily"
    private const val NOTIFICATION_ID = 1

    /** Creates (or renames) the channel in the chosen language. */
    fun ensureChannel(context: Context) {
        // Notification channels exist only from API 26; below that there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Only a language that normalises to "hi" picks the Hindi name; every other value falls to
        // English.
        val name = if (VelrixPrefs.normaliseLanguage(VelrixPrefs.language(context)) == "hi") {
            "Roz ki yaad"
        } else {
            "Daily reminders"
        }
        // Creating a channel whose ID already exists is allowed and updates its name, which is how
        // a language change renames it.
        val channel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT)
        // If the system service is unavailable, no channel is made and no error is raised.
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /**
     * Before API 33 there is no POST_NOTIFICATIONS runtime permission, so this is true there
     * without any check.
     */
    fun hasPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Reflects the user's switch in system settings, which can be off even while the permission is
     * granted.
     */
    fun areNotificationsEnabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * Posts one notification whose tap opens [tab]; false when it cannot. The caller
     * (NotificationWorker) has already checked [hasPermission] and [areNotificationsEnabled].
     */
    fun post(context: Context, title: String, body: String, tab: String): Boolean {
        return try {
            ensureChannel(context)
            // With SINGLE_TOP and CLEAR_TOP, a running MainActivity gets the tap as a new intent
            // instead of a second instance. BridgeTest relies on this through newIntent.
            val open = Intent(context, MainActivity::class.java)
                .putExtra("velrix.open_tab", tab)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Request code 0 and the same target mean every post reuses one PendingIntent.
            // FLAG_UPDATE_CURRENT swaps in the new tab extra, so a tap opens the latest tab.
            val tap = PendingIntent.getActivity(
                context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build()
            // The fixed ID 1 means each post replaces the previous notification instead of
            // stacking another one.
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
            true
        } catch (e: Exception) {
            // Any exception while building or posting is logged and reported as false instead of
            // being thrown to the worker.
            Log.e(TAG, "post failed", e)
            false
        }
    }
}
