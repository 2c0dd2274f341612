/*
 * Stores the app's native-side state in one private SharedPreferences file: a JSON settings blob,
 * a JSON activity blob of per-day counters, a linked profile, a pending notification title and
 * body, and a few scalar flags. The settings and activity readers lay stored JSON over fresh
 * defaults, so callers get the full default key set even from older or partial saves, and
 * unparsable JSON falls back to defaults instead of throwing. Language and profile are kept in
 * their own keys and mirrored into the settings blob, so their setters write both. All writes use
 * apply(), which commits asynchronously.
 */
package com.example

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONException
import org.json.JSONObject

/**
 * Local storage for the native Velrix app.
 *
 * Bundles the persistent pieces the native UI needs:
 *   - User settings (language, notification prefs, linked Coach profile)
 *   - Activity (device-local engagement counters)
 *   - Pending notification text
 *
 * All values live in SharedPreferences.
 */
object VelrixPrefs {

    /**
     * This is the file name passed to getSharedPreferences; changing it leaves all previously
     * saved values in the old file, unread.
     */
    private const val FILE = "velrix_native"

    // ── Pref keys ─────────────────────────────────────────────────────
    const val KEY_SETTINGS        = "settings"
    const val KEY_LANG            = "lang"
    const val KEY_ACTIVITY        = "activity"
    const val KEY_PENDING_TITLE   = "pending_title"
    const val KEY_PENDING_BODY    = "pending_body"
    const val KEY_PROFILE         = "profile"
    const val KEY_OPEN_TAB        = "open_tab"
    const val KEY_ASKED_NOTIF_PERM   = "asked_notif_perm"
    const val KEY_LAST_NOTIFIED_AT   = "last_notified_at"

    /**
     * Every accessor goes through this, so all keys below share this one MODE_PRIVATE file.
     */
    fun get(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // ── Settings blob ({ lang, notify*, profile*, ...}) ──
    fun defaultSettings(): JSONObject = JSONObject().apply {
        put("lang", "en")
        put("notifyEnabled", false)
        // This value is minutes after midnight: 9 * 60 = 540.
        put("notifyMinutes", 9 * 60)  // 09:00
        put("profileCode", "")
        put("profileLinked", false)
    }

    fun settings(context: Context): JSONObject {
        // A missing key returns defaults without writing anything back.
        val raw = get(context).getString(KEY_SETTINGS, null) ?: return defaultSettings()
        val parsed = try { JSONObject(raw) } catch (e: Exception) { return defaultSettings() }
        // Fill in any defaults that older saves are missing.
        return defaultSettings().apply {
            // Stored keys overwrite the defaults one by one, so a save holding only {"lang":"hi"}
            // comes back with lang "hi", notifyEnabled false, notifyMinutes 540, profileCode ""
            // and profileLinked false; stored keys that have no default are kept as well.
            parsed.keys().forEach { k ->
                try { put(k, parsed.get(k)) } catch (_: Exception) {}
            }
        }
    }

    fun saveSettings(context: Context, value: JSONObject) {
        get(context).edit().putString(KEY_SETTINGS, value.toString()).apply()
        // Keep the separate lang key in sync with the settings blob.
        val lang = value.optString("lang", "en")
        // An empty lang in the blob leaves the previous KEY_LANG value in place, so the two can
        // differ after such a save.
        if (lang.isNotEmpty()) get(context).edit().putString(KEY_LANG, lang).apply()
    }

    // ── Language accessor (falls back to the settings blob) ──
    fun language(context: Context): String =
        get(context).getString(KEY_LANG, null)?.takeIf { it.isNotEmpty() }
            ?: settings(context).optString("lang", "en")

    @Throws(JSONException::class)
    fun setLanguage(context: Context, lang: String) {
        // Normalising first means both stores only ever receive "hi" or "en" from this path,
        // whatever tag the caller passes.
        val normalised = normaliseLanguage(lang)
        get(context).edit().putString(KEY_LANG, normalised).apply()
        // Mirror into settings so they stay consistent.
        val s = settings(context)
        s.put("lang", normalised)
        // saveSettings writes KEY_LANG again from the blob, which repeats the value written above.
        saveSettings(context, s)
    }

    /**
     * Any language tag that starts with "hi" (Hindi) maps to Hindi;
     * anything else, including null, falls back to English.
     */
    fun normaliseLanguage(lang: String?): String {
        if (lang == null) return "en"
        // Lowercasing makes the check case-insensitive: "HI-in" becomes "hi-in" and maps to "hi",
        // while "fr" or "" map to "en".
        val lower = lang.lowercase()
        if (lower.startsWith("hi")) return "hi"
        return "en"
    }

    // ── Activity storage ─────────────────────────────────────────────
    fun defaultActivity(): JSONObject = JSONObject().apply {
        // When a stored blob has "days", the merge in activity() replaces this whole object, so
        // stored per-day entries are never mixed with this empty default.
        put("days",          JSONObject())  // per-day entries keyed by date
        put("lastOpenedAt",  0L)
        put("openCount",     0)
        put("firstSeenAt",   0L)
    }

    /** Returns the user's activity blob, falling back to defaults if missing or unreadable. */
    fun activity(context: Context): JSONObject {
        val raw = get(context).getString(KEY_ACTIVITY, null) ?: return defaultActivity()
        // Unlike settings(), the try wraps parsing and merging together, and any failure in either
        // returns plain defaults.
        return try {
            val parsed = JSONObject(raw)
            defaultActivity().apply {
                parsed.keys().forEach { k ->
                    try { put(k, parsed.get(k)) } catch (_: Exception) {}
                }
            }
        } catch (e: Exception) { defaultActivity() }
    }

    fun saveActivity(context: Context, value: JSONObject) {
        get(context).edit().putString(KEY_ACTIVITY, value.toString()).apply()
    }

    @Synchronized
    fun recordTab(context: Context, tab: String) {
        try {
            val today = VelrixActivity.today()
            val data = activity(context)
            val days = data.optJSONObject("days") ?: JSONObject()
            val day = days.optJSONObject(today) ?: VelrixActivity.blankDay()
            val tabs = day.optJSONObject("tabs") ?: JSONObject()
            // This is today's count for the tab; the first call for a tab stores 1.
            tabs.put(tab, tabs.optInt(tab, 0) + 1)
            day.put("tabs", tabs)
            days.put(today, day)
            // Each write replaces "days" with whatever VelrixActivity.pruneDays returns, so the
            // stored map is not a plain accumulation of every day recorded.
            data.put("days", VelrixActivity.pruneDays(days))
            saveActivity(context, data)
        } catch (_: Exception) { /* ignore — activity is non-critical */ }
    }

    @Synchronized
    fun recordEvent(context: Context, type: String) {
        try {
            val today = VelrixActivity.today()
            val data = activity(context)
            val days = data.optJSONObject("days") ?: JSONObject()
            val day = days.optJSONObject(today) ?: VelrixActivity.blankDay()
            // Coach and form opens are counted, while profile_linked and form_submitted only ever
            // set true; any other type is counted under "extra", so calling recordEvent(ctx,
            // "share") twice leaves extra.share = 2.
            when (type) {
                "coach_open"     -> day.put("coachOpens", day.optInt("coachOpens", 0) + 1)
                "form_open"      -> day.put("formOpens",  day.optInt("formOpens",  0) + 1)
                "profile_linked" -> day.put("profileLinked", true)
                "form_submitted" -> day.put("formSubmitted", true)
                else -> {
                    val extra = day.optJSONObject("extra") ?: JSONObject()
                    extra.put(type, extra.optInt(type, 0) + 1)
                    day.put("extra", extra)
                }
            }
            // The day is put back explicitly because a blankDay() result is a new object not yet
            // attached to days.
            days.put(today, day)
            data.put("days", VelrixActivity.pruneDays(days))
            saveActivity(context, data)
        } catch (_: Exception) { /* ignore */ }
    }

    @Synchronized
    fun markAppOpened(context: Context) {
        try {
            val data = activity(context)
            val now = System.currentTimeMillis()
            // firstSeenAt is written only while it is still 0, so it keeps the first recorded
            // launch until clearAll wipes it.
            if (data.optLong("firstSeenAt", 0L) == 0L) data.put("firstSeenAt", now)
            data.put("lastOpenedAt", now)
            // Unlike firstSeenAt, openCount grows and lastOpenedAt is overwritten on every call.
            data.put("openCount", data.optInt("openCount", 0) + 1)
            saveActivity(context, data)
        } catch (_: Exception) {}
    }

    /** Wipes every stored value. */
    fun clearAll(context: Context) {
        get(context).edit().clear().apply()
    }

    // ── Linked Coach profile ──
    fun profile(context: Context): JSONObject? {
        // Absent, blank and unparsable profile strings all return null, so callers cannot tell
        // these cases apart.
        val raw = get(context).getString(KEY_PROFILE, null) ?: return null
        return try { if (raw.isBlank()) null else JSONObject(raw) } catch (e: Exception) { null }
    }

    @Throws(JSONException::class)
    fun saveProfile(context: Context, value: JSONObject?) {
        // Passing null behaves exactly like clearProfile, including resetting the mirrored
        // settings fields.
        if (value == null) {
            clearProfile(context)
            return
        }
        get(context).edit().putString(KEY_PROFILE, value.toString()).apply()
        // Mirror into settings as profileCode + profileLinked.
        val s = settings(context)
        // profileCode comes from the profile's "code" field, or "" if that is missing, yet
        // profileLinked is still set to true.
        s.put("profileCode",   value.optString("code", ""))
        s.put("profileLinked", true)
        saveSettings(context, s)
    }

    @Throws(JSONException::class)
    fun clearProfile(context: Context) {
        get(context).edit().remove(KEY_PROFILE).apply()
        // Settings are re-read so the reset fields merge into the current blob, leaving language
        // and notification values untouched.
        val s = settings(context)
        s.put("profileCode",   "")
        s.put("profileLinked", false)
        saveSettings(context, s)
    }

    // ── Pending notification ─
    fun pendingNotification(context: Context): Pair<String, String>? {
        val sp = get(context)
        val title = sp.getString(KEY_PENDING_TITLE, null)
        val body  = sp.getString(KEY_PENDING_BODY, null)
        // Both parts must be non-blank; a title stored without a body reads as no pending
        // notification and stays in storage.
        if (title.isNullOrBlank() || body.isNullOrBlank()) return null
        return Pair(title, body)
    }

    fun setPendingNotification(context: Context, title: String, body: String) {
        get(context).edit()
            .putString(KEY_PENDING_TITLE, title)
            .putString(KEY_PENDING_BODY,  body)
            .apply()
    }

    fun consumePendingNotification(context: Context): Pair<String, String>? {
        // The notification is read first and then both keys are removed, so a second call returns
        // null until setPendingNotification runs again.
        val n = pendingNotification(context) ?: return null
        get(context).edit().remove(KEY_PENDING_TITLE).remove(KEY_PENDING_BODY).apply()
        return n
    }

    /**
     * Stores the tab the dashboard should open on.
     */
    fun setOpenTab(context: Context, tab: String) {
        get(context).edit().putString(KEY_OPEN_TAB, tab).apply()
    }

    // ── Notification-permission + last-ping tracking ─────────────────
    // The "asked" flag remembers that we already prompted for the
    // notification permission. "lastNotifiedAt" records when the last
    // notification was sent.
    fun hasAskedNotificationPermission(context: Context): Boolean =
        get(context).getBoolean(KEY_ASKED_NOTIF_PERM, false)

    /**
     * Nothing in this object resets the flag to false apart from clearAll.
     */
    fun markAskedNotificationPermission(context: Context) {
        get(context).edit().putBoolean(KEY_ASKED_NOTIF_PERM, true).apply()
    }

    fun lastNotifiedAt(context: Context): Long =
        get(context).getLong(KEY_LAST_NOTIFIED_AT, 0L)

    /**
     * The timestamp comes from the caller, not the clock; lastNotifiedAt returns 0 until this has
     * run.
     */
    fun markNotified(context: Context, at: Long) {
        get(context).edit().putLong(KEY_LAST_NOTIFIED_AT, at).apply()
    }

}
