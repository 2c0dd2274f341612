/*
 * Sends one chat request to the Groq completions endpoint and returns the first choice's text,
 * trying each configured key in order. complete builds the JSON body once and then POSTs it with
 * one key at a time. A refusal (401, 403, 429 or any 5xx) moves on to the next key. Any other
 * non-2xx status, or any exception, ends the call with null. keys() re-reads the system property
 * on every call, so hasKeys, keyCount and complete all see the latest setting.
 */
package com.example

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Groq's OpenAI-compatible chat completions API, over a ring of keys tried in turn.
 * The keys and the endpoint are settings read at call time: the system properties
 * `groq.keys` (comma-separated) and `groq.url`.
 */
object GroqClient {

    private const val TAG = "VelrixGroq"
    private const val DEFAULT_URL = "https://api.groq.com/openai/v1/chat/completions"
    private const val MODEL = "llama-3.1-8b-instant"

    /**
     * Splits, trims and drops empty entries, so " a, ,b " gives ["a", "b"]. An unset property
     * gives an empty list, and then complete's loop never runs.
     */
    private fun keys(): List<String> =
        (System.getProperty("groq.keys") ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }

    fun hasKeys(): Boolean = keys().isNotEmpty()

    fun keyCount(): Int = keys().size

    /** One completion's text, or null when no key works or the call fails. */
    fun complete(system: String, user: String): String? {
        val url = System.getProperty("groq.url")?.takeIf { it.isNotBlank() } ?: DEFAULT_URL
        val request = JSONObject()
            .put("model", MODEL)
            .put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", system))
                .put(JSONObject().put("role", "user").put("content", user)))
            .toString()
        for (key in keys()) {
            var conn: HttpURLConnection? = null
            try {
                conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 10_000
                conn.readTimeout = 20_000
                conn.doOutput = true
                conn.setRequestProperty("Authorization", "Bearer $key")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.outputStream.use { it.write(request.toByteArray()) }
                val code = conn.responseCode
                // Only these statuses count as a key being refused and rotate to the next key;
                // with keys "bad,good" a 401 on "bad" leads to a second request with "good".
                if (code == 401 || code == 403 || code == 429 || code >= 500) {
                    Log.w(TAG, "key refused ($code), trying the next one")
                    continue
                }
                // Any other non-2xx status, such as 400, is not blamed on the key, so the whole
                // call gives up without trying the keys that are left.
                if (code !in 200..299) return null
                val reply = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                return reply.getJSONArray("choices").getJSONObject(0)
                    .getJSONObject("message").getString("content")
            } catch (e: Exception) {
                // Any exception ends the whole call, including a timeout, an unreachable host, or
                // a 200 reply that has no choices or message. The keys that are left are not
                // tried.
                Log.w(TAG, "completion failed", e)
                return null
            } finally {
                // This runs on continue as well, so each refused key's connection is closed before
                // the next key is tried.
                conn?.disconnect()
            }
        }
        // Reached only when every key was refused or no key is configured.
        return null
    }
}
