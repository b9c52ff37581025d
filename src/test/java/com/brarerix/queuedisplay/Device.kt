/*
 * Test helpers that drive the app the way a launched device would, all on Robolectric's paused
 * main looper. start clears AppUpdater's static timestamp, stores settings and launches the
 * manifest's launcher activity. settle and awaitUpdateCheck step that looper while background
 * threads work. Callers use start first and then awaitUpdateCheck or settle, and only then inspect
 * dialogs or logs.
 */
package com.brarerix.queuedisplay

import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** The device the tests and StartApp run the app on: its settings, its launcher and its main looper. */
object Device {
    /** Saves the server address (and token) as the device's settings, then starts the app from its launcher. */
    fun start(base: String? = null, token: String = ""): Activity {
        // A new process: AppUpdater has made no check yet.
        AppUpdater::class.java.getDeclaredField("lastCheckAt").apply { isAccessible = true }.setLong(null, 0L)
        // Stored values outlive one start, so a second start in the same test sees them.
        val app = RuntimeEnvironment.getApplication()
        val prefs = DisplayPrefs(app)
        // A null base or an empty token leaves the stored value unchanged rather than clearing it.
        if (base != null) prefs.baseUrl = base
        if (token.isNotEmpty()) prefs.token = token
        // The activity comes from the manifest's launcher entry, and !! fails if there is none.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Runs the main looper until [done] holds, while other threads do their work. */
    fun settle(what: String, done: () -> Boolean) {
        // 400 rounds of 25 ms give a ceiling of about 10 s, plus the time spent idling and
        // checking.
        repeat(400) {
            // idle runs only tasks that are already due and does not move the looper's clock.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // The sleep gives threads other than the main one time to post their results.
            Thread.sleep(25)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Runs the app past AppUpdater's 2.5 s delay until its check has answered: a dialog or a log line. */
    fun awaitUpdateCheck() {
        // Moves the main looper's clock forward 2500 ms and runs the delayed tasks that fall due,
        // which includes the one that starts the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        settle("the update check") {
            ShadowDialog.getLatestDialog() != null || ShadowLog.getLogsForTag("AppUpdater").isNotEmpty()
        }
    }

    /** Clicks a button of the latest dialog; the dialog hands the click on through the main looper. */
    fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun webView(activity: Activity): WebView = activity.findViewById<WebView>(R.id.webView)!!

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both read as not shown. !! fails if the id is not
     * in the layout.
     */
    fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id)!!.visibility == View.VISIBLE
}
