package com.example

import org.json.JSONArray
import org.json.JSONObject

// ══════════════════════════════════════════════════════════════════════════
// VelrixNotificationCopy
//
// Builds the text around a one-line notification: the system prompt, an
// ACTIVITY SUMMARY grounded in the activity aggregates, a template fallback
// line, the tab to suggest, and a sanitiser for the model's raw reply.
//
// lang = "hi" -> Hinglish strings.
// otherwise   -> English strings.
// ══════════════════════════════════════════════════════════════════════════

object VelrixNotificationCopy {

    fun title(lang: String): String =
        if (lang == "hi") "Velrix Studio" else "Velrix Studio"

    // The system prompt handed to the model. Branches on lang
    // so the model is told which language to write in.
    fun systemPrompt(lang: String): String = if (lang == "hi") {
        // Hinglish.
        """You write ONE short push notification line for the Velrix Studio app.

Rules:
- One sentence. Maximum 90 characters. Never two sentences.
- Hinglish (Roman Urdu/Hindi), the way a friend texts. No Devanagari.
- Be specific to what the ACTIVITY SUMMARY says. Do not be generic.
- Never use guilt, urgency, countdowns, or "you haven't used the app".
- Never claim anything the summary does not support.
- No emoji. No hashtags. No quotes around the line.
- Never mention prices, phone numbers or email addresses.
- Output the line only. Nothing before it, nothing after it."""
    } else {
        // Plain, friendly English — not corporate.
        """You write ONE short push notification line for the Velrix Studio app.

Rules:
- One sentence. Maximum 90 characters. Never two sentences.
- Plain, friendly English. Conversational, not corporate.
- Be specific to what the ACTIVITY SUMMARY says. Do not be generic.
- Never use guilt, urgency, countdowns, or "you haven't used the app".
- Never claim anything the summary does not support.
- No emoji. No hashtags. No quotes around the line.
- Never mention prices, phone numbers or email addresses.
- Output the line only. Nothing before it, nothing after it."""
    }

    // ── The ACTIVITY SUMMARY fed to the model ─────────────────────────────
    // A compact, factual digest of the activity aggregates, so the model
    // only has real data to write about.
    fun summaryForPrompt(lang: String, days: JSONObject, profile: JSONObject?): String {
        val views    = VelrixActivity.totalTabViews(days)
        val activeDays = VelrixActivity.countDays(days)
        val favourite  = VelrixActivity.favouriteTab(days)
        val touched    = VelrixActivity.distinctTabs(days)

        if (views == 0 && activeDays == 0) {
            return if (lang == "hi") {
                // Cold start — the model should welcome, not invent history.
                "ACTIVITY SUMMARY: Abhi koi activity record nahi hai. Yeh naya user hai. " +
                    "Ek welcome line likho jo app ke bare mein bataye."
            } else {
                // Cold start — the model should welcome, not invent history.
                "ACTIVITY SUMMARY: No recorded activity yet. This is a new user. " +
                    "Write a short welcome line about what the app does."
            }
        }

        val latest = latestDaySummary(days)
        val profileLine = profileLine(profile, lang)

        return if (lang == "hi") {
            """
      ACTIVITY SUMMARY (asli data, kuch add mat karo):
      - Is hafte active din: $activeDays
      - Kul tab views: $views
      - Sabse zyada dekha gaya tab: ${humanTab(favourite, lang)}
      - Chhue gaye tabs: ${tabList(touched, lang)}
      $latest
      $profileLine""".trimIndent()
        } else {
            """
      ACTIVITY SUMMARY (real data, add nothing):
      - Active days this fortnight: $activeDays
      - Total tab views: $views
      - Most-viewed tab: ${humanTab(favourite, lang)}
      - Tabs touched: ${tabList(touched, lang)}
      $latest
      $profileLine

      Now write one line. Only one line.
      """.trimIndent()
        }
    }

    // Summarises the most recent day, if present.
    private fun latestDaySummary(days: JSONObject): String {
        val keys = mutableListOf<String>()
        val it = days.keys()
        while (it.hasNext()) keys.add(it.next())
        if (keys.isEmpty()) return ""
        keys.sort()
        val day = days.optJSONObject(keys.last()) ?: return ""
        val coach = day.optInt("coachOpens", 0)
        val submitted = day.optBoolean("formSubmitted", false)
        return "- Most recent day (${keys.last()}): coach opens=$coach, form views=${day.optInt("formOpens", 0)}, application submitted=$submitted"
    }

    // Only non-personal interest fields are fed to the model — never the name.
    private fun profileLine(profile: JSONObject?, lang: String): String {
        if (profile == null) return ""
        val name  = profile.optString("name", "").trim()
        val skill = profile.optString("skill", "").trim()
        if (name.isBlank() && skill.isBlank()) return ""
        val paths = profile.optJSONArray("path")?.let {
            (0 until it.length()).joinToString(", ") { i -> it.optString(i, "") }
        } ?: ""
        return if (lang == "hi") {
            "- User ne partner form bhara hai. " +
                "Skill: ${skill.ifBlank { "batayi nahi" }}. " +
                "Interests: ${paths.ifBlank { "bataye nahi" }}. " +
                "Uske naam se ek personal line likh sakte ho."
        } else {
            "- The user has submitted the partner form. " +
                "Skill: ${skill.ifBlank { "not given" }}. " +
                "Interests: ${paths.ifBlank { "not given" }}. " +
                "You may write a personal line using that."
        }
    }

    // Human-readable labels for tab ids; unknown ids fall back to "Home".
    private fun humanTab(tab: String, lang: String): String = when (tab) {
        "home"     -> if (lang == "hi") "Home"         else "Home"
        "work"     -> if (lang == "hi") "Kaam"         else "Work"
        "tools"    -> if (lang == "hi") "Tools"        else "Tools"
        "contact"  -> if (lang == "hi") "Contact"      else "Contact"
        "partners" -> if (lang == "hi") "Partner programme" else "Partner programme"
        "services" -> if (lang == "hi") "Services"     else "Services"
        "settings" -> if (lang == "hi") "Settings"     else "Settings"
        else       -> if (tab.isBlank()) {
            if (lang == "hi") "koi nahi" else "none"
        } else {
            if (lang == "hi") "Home" else "Home"
        }
    }

    private fun tabList(tabs: JSONArray, lang: String): String {
        if (tabs.length() == 0) return if (lang == "hi") "koi nahi" else "none"
        return (0 until tabs.length())
            .map { humanTab(tabs.optString(it, ""), lang) }
            .joinToString(", ")
    }

    // ── Template fallback ─────────────────────────────────────────────────
    // One line of copy built from the activity aggregates alone, without
    // the model. lang branches the string.
    fun fallbackBody(lang: String, days: JSONObject): String {
        val views    = VelrixActivity.totalTabViews(days)
        val favourite = VelrixActivity.favouriteTab(days)
        return when {
            views == 0 -> if (lang == "hi") {
                "Velrix Studio khul chuka hai. Dekho kaam, tools aur partner programme."
            } else {
                "Velrix Studio is ready. Have a look at the work, the tools and the partner programme."
            }
            favourite == "work" -> if (lang == "hi") "Aap kaam dekh rahe thay — ek naya featured project aaya hai." else
                "You were looking at the work. A new featured project is up."
            favourite == "tools" -> if (lang == "hi") {
                "Aap tools tab sab se zyada kholte ho — naye tools add hue hain."
            } else {
                "You keep coming back to Tools. A couple of new ones are in there."
            }
            favourite == "partners" -> if (lang == "hi") {
                "Partner programme dobara dekh lo, guide update hui hai."
            } else {
                "Worth another look at the partner programme. The guide has been updated."
            }
            favourite == "services" -> if (lang == "hi") {
                "Services page dekh rahe thay — pricing ab clear hai."
            } else {
                "You were on Services. The pricing breakdown is clearer now."
            }
            favourite == "contact" -> if (lang == "hi") {
                "Sawal reh gaya tha? Chat ya WhatsApp par pooch lo."
            } else {
                "Had a question left over? Ask on chat or WhatsApp."
            }
            else -> if (lang == "hi")
                "Ek chhota update Velrix Studio mein aaya hai."
            else
                "A small update landed in Velrix Studio."
        }
    }

    // The tab to suggest: the most-viewed one, or "home" when there is none.
    fun suggestedTab(days: JSONObject): String =
        VelrixActivity.favouriteTab(days).ifBlank { "home" }

    // Reduces a raw model reply to a single notification line, or "" when
    // the reply is unusable (too short, or a refusal).
    fun sanitise(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return ""
        val lines = trimmed.split('\n', '\r')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        if (lines.isEmpty()) return ""
        var line = lines.first()
        // Strip chatty lead-ins the model sometimes prepends.
        for (prefix in listOf("Notification:", "Notification -", "Title:", "Body:",
                "Text:", "Line:", "Output:", "Sure,", "Here's", "Here is")) {
            if (line.startsWith(prefix, ignoreCase = true)) {
                line = line.substring(prefix.length).trim().trimStart(':', '-', '–', '—', ',').trim()
            }
        }
        val cleaned = line.trimStart('-', '*', '•', '–', '—').trim().trim('"', '\'', '“', '”', '‘', '’', '`').trim()
            .replace("**", "")
            .replace("__", "")
            .trim()
        var out = Regex("\\s+").replace(cleaned, " ").trim()
        // Cap at 110 characters, preferring to cut at a word boundary.
        if (out.length > 110) {
            val cut = out.substring(0, 110)
            val space = cut.lastIndexOf(' ')
            out = if (space > 60) {
                cut.substring(0, space).trimEnd(',', '.', ';', ':', '!', '?', '-', '–', '—')
            } else {
                cut.trimEnd()
            }
        }
        if (out.length < 8) return ""
        if (out.startsWith("I cannot", ignoreCase = true)) return ""
        if (out.startsWith("I'm sorry", ignoreCase = true)) return ""
        return out
    }
}
