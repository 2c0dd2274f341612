/*
 * Plain JVM tests, without the Robolectric runner, of VelrixNotificationCopy: the fallback line
 * for each tab in both languages, the activity summary and system prompt given to the LLM, and
 * sanitise, which reduces a model reply to one usable line or to the empty string.
 */
package com.example

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CopyTest {

    /**
     * Builds one day's record under a date key from blankDay, holding 2 views of the given tab. An
     * empty tab leaves the day blank.
     */
    private fun days(tab: String) = JSONObject().put("2026-12-18", VelrixActivity.blankDay().apply {
        if (tab.isNotEmpty()) put("tabs", JSONObject().put(tab, 2))
    })

    @Test
    fun everyTabHasAFallbackLineInBothLanguages() {
        // The empty tab covers a day with no views. Requiring en != hi catches Hindi quietly
        // falling back to the English line.
        for (tab in listOf("", "home", "work", "tools", "partners", "services", "contact", "settings")) {
            val en = VelrixNotificationCopy.fallbackBody("en", days(tab))
            val hi = VelrixNotificationCopy.fallbackBody("hi", days(tab))
            assertTrue(tab, en.isNotBlank() && hi.isNotBlank())
            assertFalse(tab, en == hi)
        }
    }

    @Test
    fun summaryForTheLlmIsInTheChosenLanguage() {
        val hi = VelrixNotificationCopy.summaryForPrompt("hi", days("work"), JSONObject().put("skill", "design"))
        // The total of 2 comes from the single tab's count, "Kaam" is the Hindi label for work,
        // and the profile's skill brings in the partner-form line.
        assertTrue(hi, hi.contains("- Kul tab views: 2\n"))
        assertTrue(hi, hi.contains("Sabse zyada dekha gaya tab: Kaam"))
        assertTrue(hi, hi.contains("User ne partner form bhara hai"))
        assertTrue(VelrixNotificationCopy.systemPrompt("hi").contains("Hinglish"))
        val en = VelrixNotificationCopy.summaryForPrompt("en", days("work"), null)
        assertTrue(en, en.contains("Most-viewed tab: Work"))
        assertFalse(VelrixNotificationCopy.systemPrompt("en").contains("Hinglish"))
    }

    @Test
    fun sanitiseKeepsOneCleanLine() {
        // A label prefix, the surrounding quotes and everything after the first line are removed.
        assertEquals("Your Tools tab has two new picks.",
            VelrixNotificationCopy.sanitise("Notification: \"Your Tools tab has two new picks.\"\nHope that helps!"))
        // Markdown bold markers are dropped and runs of spaces collapse to one.
        assertEquals("New work is up", VelrixNotificationCopy.sanitise("**New   work** is up"))
        // An over-long reply is trimmed back to a clause boundary, dropping ", with more examples
        // soon." together with its final full stop.
        assertEquals("Your partner programme guide has been updated, and there is a new section on pricing, timelines and payouts",
            VelrixNotificationCopy.sanitise("Your partner programme guide has been updated, and there is a new section " +
                "on pricing, timelines and payouts, with more examples soon."))
        // A refusal and a bare greeting both give the empty string, which the caller can treat as
        // "no usable line".
        assertEquals("", VelrixNotificationCopy.sanitise("I cannot write that."))
        assertEquals("", VelrixNotificationCopy.sanitise("Hey!"))
    }
}
