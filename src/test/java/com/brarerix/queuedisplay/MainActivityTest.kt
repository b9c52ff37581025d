/*
 * Exercises MainActivity through Device.start. The tests call its WebViewClient's onPageFinished
 * and onReceivedError directly instead of loading pages. They then check the URL the WebView was
 * last told to load, which views are visible, and what DisplayPrefs holds. Because Device.start
 * writes only non-blank values, settings saved by one start carry into the next start in the same
 * test.
 */
package com.brarerix.queuedisplay

import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val base = "http://queue.test:8080"
    private val setupUrl = "$base/queue-display/setup/"

    private fun prefs() = DisplayPrefs(RuntimeEnvironment.getApplication())

    private fun loaded(activity: Activity) = shadowOf(Device.webView(activity)).lastLoadedUrl

    /**
     * No page is loaded: the URL only gives the activity an address to inspect as if that page had
     * finished.
     */
    private fun finished(activity: Activity, url: String) =
        shadowOf(Device.webView(activity)).webViewClient.onPageFinished(Device.webView(activity), url)

    private fun mainFrameFails(activity: Activity) {
        val view = Device.webView(activity)
        // A main-frame GET for the last loaded URL. The error passed with it at 294 is null, so
        // the handler under test must not need it.
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(shadowOf(view).lastLoadedUrl)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        shadowOf(view).webViewClient.onReceivedError(view, request, null)
    }

    /**
     * Returns the listener's result, that is, whether the long press was consumed.
     */
    private fun longPress(view: View) = shadowOf(view).onLongClickListener.onLongClick(view)

    @Test
    fun startOpensQrSetupWithoutTokenAndTheBoardWithOne() {
        val setup = Device.start(base)
        assertEquals(setupUrl, loaded(setup))
        assertTrue(Device.shown(setup, R.id.reconfigureButton))
        val flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_FULLSCREEN
        // Masking with the two flags lets other window flags vary without breaking the check.
        assertEquals(flags, setup.window.attributes.flags and flags)

        // A second start in the same test: the base saved by the first start is still stored.
        val board = Device.start(base, "abcd1234")
        assertEquals("$base/queue-display/?t=abcd1234", loaded(board))
        assertFalse(Device.shown(board, R.id.reconfigureButton))
    }

    @Test
    fun pairingCapturesOnlyBoardTokensOfEightCharacters() {
        val activity = Device.start(base)
        // A setup page carrying t= is not taken as pairing, so the reconfigure button stays.
        finished(activity, "http://other.test/queue-display/setup/?t=setup1234")
        assertTrue(Device.shown(activity, R.id.reconfigureButton))
        // The pair path is ignored here, and so are a nine-character token and the five-character
        // one on the next line. Nothing is saved.
        finished(activity, "http://other.test/queue-display/pair/?token=pair12345")
        finished(activity, "http://other.test/queue-display/?t=short")
        assertEquals("", prefs().token)
        assertEquals(base, prefs().baseUrl)

        // A board path with a token= of exactly eight characters is captured, together with its
        // scheme, host and port as the new base.
        finished(activity, "http://other.test:9000/queue-display/?token=abcd1234")
        assertEquals("abcd1234", prefs().token)
        assertEquals("http://other.test:9000", prefs().baseUrl)
        assertFalse(Device.shown(activity, R.id.reconfigureButton))
    }

    @Test
    fun manualSetupOpensWhenSetupFailsAndSavesAPastedLink() {
        val activity = Device.start(base)
        // A failed load while the setup page is showing swaps the WebView for the manual panel.
        // With a token set, the board shows a toast instead, as at 380.
        mainFrameFails(activity)
        assertTrue(Device.shown(activity, R.id.setupPanel))
        assertFalse(Device.shown(activity, R.id.webView))
        val baseInput = activity.findViewById<EditText>(R.id.baseUrlInput)!!
        val tokenInput = activity.findViewById<EditText>(R.id.tokenInput)!!
        val save = activity.findViewById<View>(R.id.saveButton)!!
        // The base field is filled from the stored base.
        assertEquals(base, baseInput.text.toString())

        // Seven characters are refused: an error is shown and nothing is saved.
        tokenInput.setText("abc1234")
        save.performClick()
        assertTrue(Device.shown(activity, R.id.errorText))
        assertEquals("", prefs().token)

        // Back from the panel reloads the setup page and hides the panel.
        activity.onBackPressed()
        assertEquals(setupUrl, loaded(activity))
        assertFalse(Device.shown(activity, R.id.setupPanel))

        mainFrameFails(activity)
        // Reopening the panel clears the earlier error.
        assertFalse(Device.shown(activity, R.id.errorText))
        // A full link in the token field supplies both parts, and its base replaces the one in the
        // base field.
        tokenInput.setText("http://paired.test:8080/queue-display/?t=abcd1234")
        save.performClick()
        assertEquals("http://paired.test:8080", prefs().baseUrl)
        assertEquals("http://paired.test:8080/queue-display/?t=abcd1234", loaded(activity))
        assertTrue(Device.shown(activity, R.id.webView))
        assertFalse(Device.shown(activity, R.id.setupPanel))
    }

    @Test
    fun rePairAsksFirstOnLongPressAndAtOnceOnTheButton() {
        val activity = Device.start(base, "abcd1234")
        val view = Device.webView(activity)
        assertTrue(longPress(view))
        // Declining keeps the token.
        Device.answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("abcd1234", prefs().token)

        longPress(view)
        // Confirming clears the token and loads the setup page.
        Device.answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("", prefs().token)
        assertEquals(setupUrl, loaded(activity))
        // On the setup page a long press is no longer consumed.
        assertFalse(longPress(view))

        // The token is written straight to prefs. The button then clears it with no dialog to
        // answer.
        prefs().token = "efgh5678"
        activity.findViewById<View>(R.id.reconfigureButton)!!.performClick()
        assertEquals("", prefs().token)
    }

    @Test
    fun backLeavesTheBoardAndALoadErrorShowsAToast() {
        val activity = Device.start(base, "abcd1234")
        mainFrameFails(activity)
        assertEquals(activity.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast())
        assertFalse(Device.shown(activity, R.id.setupPanel))
        activity.onBackPressed()
        // Back on the board moves the task to the background instead of finishing the activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }
}
