package com.example

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest

/**
 * Downloads an APK to the app's private external Downloads dir and
 * hands it to Android's package installer.
 *
 * Flow:
 *  [start] enqueues a [DownloadManager] job with an HTTPS URL + a
 *  user-friendly title. Returns an immediate error-code string (or null on
 *  success) so callers can surface enqueue failures.
 *
 *  [UpdateDownloadReceiver] fires on completion. It reads the stashed
 *  (downloadId, sha256) pair, verifies the hash, and hands an
 *  `ACTION_VIEW` intent to the package installer. If the app may not yet
 *  request package installs, the
 *  [Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES] screen opens instead.
 */
object UpdateInstaller {

    private const val TAG = "VelrixUpdate"

    /** SharedPreferences key holding the most recent in-flight download id. */
    private const val KEY_PENDING_ID = "update_pending_id"
    /** SharedPreferences key holding the expected SHA-256 of the pending APK. */
    private const val KEY_PENDING_SHA = "update_pending_sha"

    private const val FILE_NAME = "velrix-update.apk"
    private const val AUTHORITY = "com.example.fileprovider"

    fun pendingFile(ctx: Context): File =
        File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), FILE_NAME)

    fun pendingDownload(ctx: Context): Pair<Long, String>? {
        val sp = VelrixPrefs.get(ctx)
        val id = sp.getLong(KEY_PENDING_ID, -1L)
        if (id == -1L) return null
        val sha = sp.getString(KEY_PENDING_SHA, "") ?: ""
        return id to sha
    }

    fun clearPendingDownload(ctx: Context) {
        VelrixPrefs.get(ctx)
            .edit()
            .remove(KEY_PENDING_ID)
            .remove(KEY_PENDING_SHA)
            .apply()
    }

    /**
     * Enqueue the APK download and stash the (id, sha256) pair so the
     * completion receiver can verify + install. Returns null on success,
     * or a short error code you can map to a localised string:
     *   - `bad_url`          — caller passed something `Uri.parse` couldn't
     *                          make sense of.
     *   - `insecure_url`     — refused because it isn't HTTPS.
     *   - `enqueue_failed`   — preparing or enqueueing the download threw.
     */
    fun start(context: Context, url: String, sha256: String): String? {
        val ctx = context.applicationContext
        val uri = runCatching { Uri.parse(url) }.getOrNull()
            ?: return "bad_url"
        if (uri.scheme != "https") return "insecure_url"

        return try {
            // Reuse-the-existing-file optimisation: if a file matching the
            // expected sha is already on disk, skip the download and go
            // straight to the installer.
            val existing = pendingFile(ctx)
            if (sha256.isNotEmpty() && existing.exists() && existing.length() > 0) {
                if (verifyHash(existing, sha256)) {
                    Log.i(TAG, "verified APK already on disk; skipping the download")
                    install(ctx, existing)
                    return null
                }
            }
            // Wipe any stale partial / old download before reusing the filename.
            if (existing.exists()) runCatching { existing.delete() }

            val req = DownloadManager.Request(uri)
                .setTitle("Velrix update")
                .setDescription("Downloading the new version")
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                // App-private external Downloads directory.
                .setDestinationInExternalFilesDir(
                    ctx, Environment.DIRECTORY_DOWNLOADS, FILE_NAME
                )
                .setMimeType("application/vnd.android.package-archive")
                .setAllowedOverMetered(false) // Unmetered networks only.
                .setAllowedOverRoaming(false)

            val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val id = dm.enqueue(req)

            VelrixPrefs.get(ctx)
                .edit()
                .putLong(KEY_PENDING_ID, id)
                .putString(KEY_PENDING_SHA, sha256)
                .apply()

            null
        } catch (e: Exception) {
            Log.e(TAG, "enqueue failed", e)
            "enqueue_failed"
        }
    }

    /** Queries the DownloadManager for the current status of [id].
     *  Returns one of the [DownloadManager.STATUS_*] constants, or -1 on
     *  query failure. */
    fun queryStatus(dm: DownloadManager, id: Long): Int {
        return runCatching {
            dm.query(DownloadManager.Query().setFilterById(id))?.use { c ->
                if (c.moveToFirst()) {
                    val col = c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                    c.getInt(col)
                } else -1
            } ?: -1
        }.getOrDefault(-1)
    }

    /** Streams [file] through SHA-256 and returns whether its hex
     *  digest matches [expected] (case-insensitive). */
    fun verifyHash(file: File, expected: String): Boolean {
        return runCatching {
            val md = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                var read: Int
                while (input.read(buf).also { read = it } > 0) md.update(buf, 0, read)
            }
            val actual = md.digest().joinToString("") { "%02x".format(it) }
            actual.equals(expected.trim().lowercase(), ignoreCase = true)
        }.getOrDefault(false)
    }

    /** Launches the system package installer for [apk]. If "install
     *  unknown apps" is not yet granted for this app, opens the
     *  per-app permission screen instead. */
    fun install(ctx: Context, apk: File) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !ctx.packageManager.canRequestPackageInstalls()
            ) {
                val gate = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${ctx.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(gate)
                return
            }

            val contentUri = FileProvider.getUriForFile(ctx, AUTHORITY, apk)
            val install = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(contentUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(install)
        } catch (e: Exception) {
            Log.e(TAG, "install failed", e)
        }
    }
}
