/*
 * Robolectric tests of the in-app update flow started by bridge.installUpdate. The payload is
 * validated and the APK is queued with DownloadManager. On the completion broadcast the file is
 * checked against the payload's SHA-256. A matching file opens the package installer through a
 * FileProvider content URI, or the unknown-sources settings screen when installs are not allowed.
 * A mismatched file is deleted.
 */
package com.example

import android.app.DownloadManager
import android.content.Intent
import android.provider.Settings
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    private val apk = "the new version".toByteArray()
    /**
     * Lower-case hex of the SHA-256 of the fake APK bytes, in the form the payload's sha256 field
     * takes.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    @Before
    fun freshStart() = App.forgetWorkManager()

    /** Queues the download, then DownloadManager finishes it with [bytes] and broadcasts. */
    private fun download(bridge: MainActivity.VelrixBridge, bytes: ByteArray) {
        // The empty string means the payload was accepted and the download queued.
        assertEquals("", bridge.installUpdate("""{"url":"https://example.org/velrix.apk","sha256":"$sha"}"""))
        // The first element of the pending pair is the DownloadManager id.
        val id = UpdateInstaller.pendingDownload(App.context)!!.first
        val request = shadowOf(App.context.getSystemService(DownloadManager::class.java)).getRequest(id)
        assertEquals(UpdateInstaller.pendingFile(App.context).path, shadowOf(request).destination.path)
        // The shadow DownloadManager writes no file, so the test marks the request successful and
        // writes the bytes to pendingFile itself.
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        UpdateInstaller.pendingFile(App.context).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        App.context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // The completion broadcast is handled on the main looper, so it is idled before anything
        // is checked.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun verifiedDownloadOpensThePackageInstaller() {
        val bridge = App().bridge
        assertEquals("bad_payload", bridge.installUpdate("not json"))
        assertEquals("bad_url", bridge.installUpdate("{}"))
        // The checks run in order and give one error code each: unparseable JSON, a missing url,
        // then a non-https url.
        assertEquals("insecure_url", bridge.installUpdate("""{"url":"http://example.org/velrix.apk"}"""))
        // Allowing installs lets a verified file go straight to the installer.
        shadowOf(App.context.packageManager).setCanRequestPackageInstalls(true)
        download(bridge, apk)
        val installer = shadowOf(App.context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content", installer.data!!.scheme)
        assertEquals("com.example.fileprovider", installer.data!!.authority)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The pending-download record is cleared once the file is handed to the installer.
        assertEquals(null, UpdateInstaller.pendingDownload(App.context))
    }

    @Test
    fun wrongHashIsDeletedAndAVerifiedFileWaitsForInstallPermission() {
        val bridge = App().bridge
        download(bridge, "tampered".toByteArray())
        assertNull(shadowOf(App.context).nextStartedActivity)
        // Bytes whose hash does not match open nothing, and the file is deleted.
        assertFalse(UpdateInstaller.pendingFile(App.context).exists())

        shadowOf(App.context.packageManager).setCanRequestPackageInstalls(false)
        UpdateInstaller.pendingFile(App.context).writeBytes(apk)
        assertEquals("", bridge.installUpdate("""{"url":"https://example.org/velrix.apk","sha256":"$sha"}"""))
        assertFalse(bridge.canInstallPackages())
        // With a matching file already in place but installs not allowed, the user is sent to the
        // unknown-sources settings screen instead.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(App.context).nextStartedActivity.action)
    }
}
