/*
 * Drives DisplayTts through the object the started activity's WebView registers as the
 * BrarerixDisplayTts JavaScript interface. Robolectric's shadow TextToSpeech and MediaPlayer play
 * the engine and the player. Speech asked for before the engine is ready is queued. A failed
 * engine is replaced within a second. Clips play one after another.
 */
package com.brarerix.queuedisplay

import android.os.Looper
import android.speech.tts.TextToSpeech
import java.io.IOException
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DisplayTtsTest {
    /** The object that the page reaches as BrarerixDisplayTts. */
    private fun bridge() =
        shadowOf(Device.webView(Device.start())).getJavascriptInterface("BrarerixDisplayTts") as DisplayTts

    private fun runFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun speechWaitsForTheEngineAndSpellsTickets() {
        val bridge = bridge()
        val failed = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Reports a failed start, which makes the bridge build another engine.
        shadowOf(failed).onInitListener.onInit(TextToSpeech.ERROR)
        (1..10).forEach { bridge.speak("第${it}号") }
        runFor(1000)
        assertNotSame("a failed engine is replaced", failed, ShadowTextToSpeech.getLastTextToSpeechInstance())
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Nothing is spoken before the new engine reports success.
        assertTrue(engine.spokenTextList.isEmpty())
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        // Ten lines were queued but only 3 to 10 are spoken, so the waiting queue keeps the eight
        // newest and drops the oldest.
        assertEquals((3..10).map { "第${it}号" }, engine.spokenTextList)

        bridge.speakTicket("a12", false)
        bridge.speakTicket("a12", true)
        // runFor(0) runs the posted work without moving the clock.
        runFor(0)
        // "a12" becomes "A 1 2": the letter is upper-cased and the characters are spaced. false
        // and true pick the two phrasings. drop(8) skips the eight earlier lines.
        assertEquals(listOf("A 1 2 号到前台就餐", "A 1 2 号，请到前台"), engine.spokenTextList.drop(8))
    }

    @Test
    fun audioPlaysInTurnSkipsAFailedClipAndPlayUrlReplacesTheQueue() {
        val urls = (1..6).map { "http://audio.test/$it.mp3" }
        val played = mutableListOf<Int>()
        // Records the 1-based index of each URL whose source is set. A URL not in the list would
        // record 0. MediaInfo(100, 0) makes each clip last 100 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            played += urls.indexOfFirst { DataSource.toDataSource(it) == source } + 1
            ShadowMediaPlayer.MediaInfo(100, 0)
        }
        // Clip 2 fails with an IOException, and the test expects the player to skip it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(urls[1]), IOException("unplayable"))
        val bridge = bridge()

        bridge.playUrls("[\"${urls[0]}\", \"${urls[1]}\", \"${urls[2]}\"]")
        runFor(0)
        assertEquals(listOf(1), played)
        // After 150 ms clip 1's 100 ms have passed, clip 2 has failed, and clip 3 has started.
        runFor(150)
        assertEquals(listOf(1, 3), played)

        // playUrls also takes a plain list separated by commas and newlines, not only a JSON
        // array.
        bridge.playUrls("${urls[3]},\n${urls[4]}")
        runFor(0)
        // playUrl drops what is queued: clip 4 has already started, so clip 5 never plays and clip
        // 6 follows.
        bridge.playUrl(urls[5])
        runFor(1000)
        assertEquals(listOf(1, 3, 4, 6), played)
    }
}
