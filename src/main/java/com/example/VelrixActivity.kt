package com.example

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// ══════════════════════════════════════════════════════════════════════════
// Velrix Activity Tracker
//
// Per-day buckets (keyed "yyyy-MM-dd") of which tabs the user opened and how
// often they opened the coach / the registration form, plus helpers that
// aggregate those buckets.
// ══════════════════════════════════════════════════════════════════════════

object VelrixActivity {

    private const val MAX_DAYS = 30   // keep the store tiny & bounded

    // ── Date helper ──────────────────────────────────────────────────────
    fun today(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    // ── Day bucket ───────────────────────────────────────────────────────
    fun blankDay(): JSONObject = JSONObject().apply {
        put("tabs", JSONObject())      // { "work": 3, "tools": 5, ... }
        put("coachOpens", 0)
        put("formOpens", 0)
        put("formSubmitted", false)
        put("profileLinked", false)
    }

    // ── Pruning ──────────────────────────────────────────────────────────
    // Keeps only the newest MAX_DAYS days when more than that exist.
    fun pruneDays(days: JSONObject): JSONObject {
        if (days.length() <= MAX_DAYS) return days
        val keys = mutableListOf<String>()
        val it = days.keys()
        while (it.hasNext()) keys.add(it.next())
        keys.sort()                // "yyyy-MM-dd" sorts lexicographically = by date
        val keep = keys.takeLast(MAX_DAYS)
        // Copy the kept days into a fresh object.
        val fresh = JSONObject()
        for (k in keep) {
            try { fresh.put(k, days.get(k)) } catch (_: Exception) { }
        }
        return fresh
    }

    // ── Helpers other engines can read ──────────────────────────────────

    // Total tab views across all days.
    fun totalTabViews(days: JSONObject): Int {
        var sum = 0
        val it = days.keys()
        while (it.hasNext()) {
            val dayObj = days.optJSONObject(it.next()) ?: continue
            val tabs = dayObj.optJSONObject("tabs") ?: continue
            val tk = tabs.keys()
            while (tk.hasNext()) sum += tabs.optInt(tk.next(), 0)
        }
        return sum
    }

    // The single most-viewed tab id, or "" if none.
    fun favouriteTab(days: JSONObject): String {
        val tally = HashMap<String, Int>()
        val it = days.keys()
        while (it.hasNext()) {
            val dayObj = days.optJSONObject(it.next()) ?: continue
            val tabs = dayObj.optJSONObject("tabs") ?: continue
            val tk = tabs.keys()
            while (tk.hasNext()) {
                val tab = tk.next()
                tally[tab] = (tally[tab] ?: 0) + tabs.optInt(tab, 0)
            }
        }
        return tally.maxByOrNull { it.value }?.key ?: ""
    }

    // Number of days with a recorded bucket.
    fun countDays(days: JSONObject): Int = days.length()

    // De-duplicated tab ids the user has touched across all days.
    fun distinctTabs(days: JSONObject): JSONArray {
        val seen = LinkedHashSet<String>()
        val it = days.keys()
        while (it.hasNext()) {
            val dayObj = days.optJSONObject(it.next()) ?: continue
            val tabs = dayObj.optJSONObject("tabs") ?: continue
            val tk = tabs.keys()
            while (tk.hasNext()) seen.add(tk.next())
        }
        return JSONArray(seen.toList())
    }
}
