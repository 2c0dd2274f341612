package com.example

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.math.max
import org.json.JSONObject

/**
 * Posts the daily notification. Set up via [schedule].
 */
class NotificationWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "VelrixWorker"

        /** Enqueue (or update) the daily worker, anchored to the user's
         *  chosen time-of-day, or cancel it when notifications are off.
         *  Safe to call repeatedly; the unique-name policy updates any
         *  previous schedule. */
        fun schedule(context: Context) {
            val enabled = VelrixPrefs.settings(context).optBoolean("notifyEnabled", false)
            val wm = WorkManager.getInstance(context)
            if (!enabled) {
                runCatching { wm.cancelUniqueWork(UNIQUE_PERIODIC) }
                return
            }
            // First-fire delay: from “now” to the next occurrence of notifyMinutes.
            val delayMin = initialDelayMinutes(context)
            val req = PeriodicWorkRequest.Builder(NotificationWorker::class.java, 24, TimeUnit.HOURS)
                .setInitialDelay(delayMin, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            runCatching {
                wm.enqueueUniquePeriodicWork(
                    UNIQUE_PERIODIC,
                    ExistingPeriodicWorkPolicy.UPDATE,
                    req,
                )
            }.onFailure { Log.w(TAG, "schedule failed: ${it.message}") }
        }

        /** Enqueue a one-off run after [delayMinutes] minutes. */
        fun runOnceSoon(context: Context, delayMinutes: Long = 0L) {
            val w = OneTimeWorkRequest.Builder(NotificationWorker::class.java)
                .setInitialDelay(delayMinutes, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            runCatching { WorkManager.getInstance(context).enqueue(w) }
        }

        const val UNIQUE_PERIODIC = "velrix_daily_notification"
        const val UNIQUE_ONE_OFF = "velrix_daily_notification_once"

        /** Minutes from `now` to the next occurrence of the user's
         *  preferred time-of-day. If that time has already passed today,
         *  schedules for tomorrow. */
        fun initialDelayMinutes(context: Context): Long {
            val minutes = VelrixPrefs.settings(context)
                .optInt("notifyMinutes", 540)
            val now = Calendar.getInstance()
            val target = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, (minutes / 60) % 24)
                set(Calendar.MINUTE, minutes % 60)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            if (!target.after(now)) target.add(Calendar.DAY_OF_YEAR, 1)
            return max(1L, (target.timeInMillis - now.timeInMillis) / 60_000)
        }
    }

    override suspend fun doWork(): Result {
        val context = applicationContext
        val settings = VelrixPrefs.settings(context)

        if (!settings.optBoolean("notifyEnabled", false)) return Result.success()
        if (!NotificationHelper.hasPermission(context)) return Result.success()
        if (!NotificationHelper.areNotificationsEnabled(context)) return Result.success()

        // Belt-and-suspenders dedupe: if we notified in the last 20 hours,
        // don't burn an LLM call on a re-fire.
        val lastNotified = VelrixPrefs.lastNotifiedAt(context)
        val now = System.currentTimeMillis()
        if (lastNotified > 0 && now - lastNotified < 20 * 60 * 60 * 1000L) {
            Log.d(TAG, "Already notified within 20h, skipping")
            return Result.success()
        }

        val lang = VelrixPrefs.normaliseLanguage(VelrixPrefs.language(context))
        val activity = VelrixPrefs.activity(context)
        val days = activity.optJSONObject("days") ?: JSONObject()
        val profile = VelrixPrefs.profile(context)

        // Three text paths, in priority order:
        //   1. Pending copy queued earlier, if any.
        //   2. LLM-generated nudge via GroqClient.
        //   3. Static fallback copy.
        val pending = VelrixPrefs.consumePendingNotification(context)
        val (title, body) = pending
            ?: composeWithLlm(lang, days, profile)
            ?: fallbackCopy(lang, days)

        val tab = VelrixNotificationCopy.suggestedTab(days)
        val ok = NotificationHelper.post(context, title, body, tab)
        if (ok) VelrixPrefs.markNotified(context, now)
        return Result.success()
    }

    /** Asks the LLM for the notification body; null when no keys are
     *  configured, the call fails, or the sanitised reply is blank. */
    private fun composeWithLlm(
        lang: String,
        days: JSONObject,
        profile: JSONObject?,
    ): Pair<String, String>? {
        if (!GroqClient.hasKeys()) return null
        val summary = VelrixNotificationCopy.summaryForPrompt(lang, days, profile)
        val sys = VelrixNotificationCopy.systemPrompt(lang)
        val raw = GroqClient.complete(sys, summary) ?: return null
        val body = VelrixNotificationCopy.sanitise(raw)
        if (body.isBlank()) return null
        return VelrixNotificationCopy.title(lang) to body
    }

    private fun fallbackCopy(lang: String, days: JSONObject): Pair<String, String> =
        VelrixNotificationCopy.title(lang) to VelrixNotificationCopy.fallbackBody(lang, days)
}
