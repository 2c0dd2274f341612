/*
 * Checks each finished download against the (id, SHA-256) pair that UpdateInstaller.start stored
 * in preferences, then installs the APK only if the status, file and hash all pass. Once the id
 * matches, every exit path clears that stored pair, so each download is handled once.
 */
package com.example

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.File

/**
 * Receives `DownloadManager.ACTION_DOWNLOAD_COMPLETE` broadcasts.
 *
 * When the download that was enqueued by [UpdateInstaller.start] finishes,
 * this receiver verifies the SHA-256 of the downloaded APK and launches
 * the package installer.
 */
class UpdateDownloadReceiver : BroadcastReceiver() {

    private companion object {
        const val TAG = "VelrixUpdate"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        // -1 is the default when the extra is missing, so broadcasts without an id are ignored.
        if (id == -1L) return

        val appCtx = context.applicationContext
        val pending = UpdateInstaller.pendingDownload(appCtx) ?: return
        // Unrelated downloads leave the stored pair untouched, so the awaited one can still be
        // handled later.
        if (pending.first != id) return

        val dm = appCtx.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            ?: run { UpdateInstaller.clearPendingDownload(appCtx); return }

        // queryStatus returns -1 when the query fails, which also takes this failure branch.
        val status = UpdateInstaller.queryStatus(dm, id)
        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            Log.w(TAG, "download $id finished with status $status")
            UpdateInstaller.clearPendingDownload(appCtx)
            return
        }

        val file: File = UpdateInstaller.pendingFile(appCtx)
        if (!file.exists() || file.length() == 0L) {
            Log.e(TAG, "download $id reported success but the file is missing")
            UpdateInstaller.clearPendingDownload(appCtx)
            return
        }

        if (!UpdateInstaller.verifyHash(file, pending.second)) {
            Log.e(TAG, "sha256 mismatch; refusing to install")
            // Best-effort cleanup of the bad file.
            runCatching { file.delete() }
            UpdateInstaller.clearPendingDownload(appCtx)
            return
        }

        // Cleared before installing so that a repeated broadcast for this id finds nothing
        // pending.
        UpdateInstaller.clearPendingDownload(appCtx)
        UpdateInstaller.install(appCtx, file)
    }
}
