/*
 * Runs the app's update check against QueueServer on loopback and checks what the user sees.
 * startApp writes an APK of zero bytes at the given size and serves it with the latest and minimum
 * versions. It then launches the app through Device with that server and an eight-character token
 * and waits until the check has shown a dialog or logged a line. Each test then reads the dialog,
 * the AppUpdater log, the toasts or the intents the activity started. The @After hook stops the
 * server that startApp stored, so every test has to call startApp first.
 */
package com.brarerix.queuedisplay

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import queueserver.QueueServer

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    /**
     * Set only by startApp. If a test never calls it, stopServer throws on the uninitialized
     * lateinit.
     */
    private lateinit var server: HttpServer

    /**
     * A delay of 0 closes the server at once without waiting for open exchanges.
     */
    @After
    fun stopServer() = server.stop(0)

    /** Starts the app against the queue server stand-in and runs it until the update check has answered. */
    private fun startApp(latest: String, minimum: String, apkBytes: Int = 4096): Activity {
        // Only the size of the file matters to the tests: the 4096-byte default is accepted, and
        // 100 bytes is refused as under one kilobyte.
        val apk = Files.createTempFile("update", ".apk")
        Files.write(apk, ByteArray(apkBytes))
        // Port 0 lets the OS pick a free port, which is read back from server.address on the next
        // line.
        server = QueueServer.start(0, latest, minimum, apk)
        val activity = Device.start("http://localhost:${server.address.port}", "abcd1234")
        Device.awaitUpdateCheck()
        return activity
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun updateNow(activity: Activity, allowed: Boolean) {
        // Set before the click because the positive button's handler reads it. Allowed leads to
        // the download; denied leads to a toast and the settings screen.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(allowed)
        Device.answer(DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun upToDateShowsNoDialog() {
        // The server offers a soft update when app_version is below latest and requires one when
        // it is below minimum. So "up to date" holds only while the app's version is at least
        // 0.2.6.
        startApp("0.2.6", "0.2.0")
        assertNull(ShadowDialog.getLatestDialog())
        // single() also asserts that exactly one AppUpdater line was logged.
        assertTrue(ShadowLog.getLogsForTag("AppUpdater").single().msg.startsWith("up to date"))
    }

    @Test
    fun softUpdateOffersLater() {
        // 0.3.0 is above the app's version but the minimum 0.2.0 is not, so only
        // soft_update_available is true.
        startApp("0.3.0", "0.2.0")
        assertEquals("稍后", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).text)
        assertTrue(shadowOf(dialog()).isCancelable)
    }

    @Test
    fun requiredUpdateCannotBeDismissed() {
        // With the minimum also at 0.3.0, update_required is true as well.
        startApp("0.3.0", "0.3.0")
        assertEquals("立即更新", dialog().getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertFalse(shadowOf(dialog()).isCancelable)
    }

    @Test
    fun updateNowDownloadsAndStartsTheInstaller() {
        val activity = startApp("0.3.0", "0.2.0")
        updateNow(activity, allowed = true)
        // The download runs off the main thread, so this polls for up to about 10 s. peek leaves
        // the intent in place for the next line.
        Device.settle("the installer") { shadowOf(activity).peekNextStartedActivity() != null }
        // nextStartedActivity takes the intent off the queue.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The installer receives a content URI through the app's file provider, not a file path.
        assertEquals("content://com.brarerix.queuedisplay.fileprovider/updates/brarerix-queuedisplay-update.apk", intent.dataString)
        // 4096 equals the default apkBytes, so the whole served body was saved.
        assertEquals(4096L, File(activity.cacheDir, "updates/brarerix-queuedisplay-update.apk").length())
    }

    @Test
    fun updateNowWithoutPermissionOpensTheSetting() {
        val activity = startApp("0.3.0", "0.2.0")
        updateNow(activity, allowed = false)
        assertEquals(activity.getString(R.string.update_need_permission), ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun downloadUnderOneKilobyteIsRefused() {
        val activity = startApp("0.3.0", "0.2.0", apkBytes = 100)
        updateNow(activity, allowed = true)
        Device.settle("the failure toast") { ShadowToast.getTextOfLatestToast() == "安装包无效" }
        // The refused download starts nothing: there is no installer and no other activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
