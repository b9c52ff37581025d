/*
 * Runs the app once instead of asserting anything. The server address and token come from the base
 * and token system properties. When base is missing the stored address stays, and when token is
 * missing it is treated as empty. After the update check has answered, it prints the loaded URL,
 * whether three key views are visible, the AppUpdater log, and the latest dialog's title, message,
 * visible buttons and whether it can be cancelled.
 */
package com.brarerix.queuedisplay

import android.app.Dialog
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** The README's start command: boots the app against -Dbase (and -Dtoken) and prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Device.start(System.getProperty("base"), System.getProperty("token").orEmpty())
        Device.awaitUpdateCheck()
        println("WebView URL: " + shadowOf(Device.webView(activity)).lastLoadedUrl)
        for ((name, id) in listOf("webView" to R.id.webView, "setupPanel" to R.id.setupPanel, "reconfigureButton" to R.id.reconfigureButton)) {
            println("$name: " + if (Device.shown(activity, id)) "visible" else "hidden")
        }
        ShadowLog.getLogsForTag("AppUpdater").forEach { println("AppUpdater: ${it.msg} ${it.throwable ?: ""}") }
        // With no dialog the nullable cast yields null, so the run prints "none" and stops there.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog? ?: return println("dialog: none")
        // The title is read from AppCompat's own title id, since the dialog is an androidx
        // AlertDialog.
        println("dialog title: " + dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text)
        println("dialog message: " + dialog.findViewById<TextView>(android.R.id.message)?.text)
        val buttons = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)
            .map { dialog.getButton(it) }.filter { it.visibility == android.view.View.VISIBLE }.map { it.text }
        println("dialog buttons: $buttons; cancelable: ${shadowOf(dialog as Dialog).isCancelable}")
    }
}
