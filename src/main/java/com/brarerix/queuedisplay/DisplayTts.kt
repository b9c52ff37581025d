/*
 * Exposes methods to WebView JavaScript that speak text with Android TextToSpeech and play audio
 * URLs one after another with MediaPlayer. JavaScript calls arrive on a WebView thread and are
 * posted to the main looper before the audio queue, player or speech buffer are changed. Speech
 * requested before the engine is ready waits in a buffer that is flushed when initialization
 * succeeds or by a delayed retry. ensure starts the engine once at a time, guarded by two flags,
 * and shutdown clears all state so a later ensure can start afresh.
 */
package com.brarerix.queuedisplay

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Log
import android.webkit.JavascriptInterface
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray

/** JavaScript bridge for native text-to-speech and queued audio playback. */
class DisplayTts(context: Context) {
    private val appCtx = context.applicationContext
    private var engine: TextToSpeech? = null
    /**
     * Becomes true only after a successful init callback; starting blocks a second engine from
     * being created while one is initializing.
     */
    private val ready = AtomicBoolean(false)
    private val starting = AtomicBoolean(false)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Capped at eight entries in enqueueSpeak, dropping the oldest.
     */
    private val pendingSpeak = ArrayDeque<String>()
    private var player: MediaPlayer? = null
    /**
     * Set when a URL is taken from the queue and cleared on completion, error or setup failure;
     * playNextInQueue returns early while it is set.
     */
    private var playingAudio = false
    private val audioQueue = ArrayDeque<String>()

    /**
     * Only the caller that flips starting from false creates an engine, and the init callback
     * clears it; a failed init leaves ready false, so the next call retries after shutting down
     * the old engine.
     */
    fun ensure() {
        if (ready.get()) return
        if (!starting.compareAndSet(false, true)) return
        engine?.shutdown()
        engine = TextToSpeech(appCtx) { status ->
            starting.set(false)
            if (status != TextToSpeech.SUCCESS) {
                Log.w(TAG, "TTS init failed status=$status")
                ready.set(false)
                return@TextToSpeech
            }
            val tts = engine ?: return@TextToSpeech
            // Falls back to the generic Chinese locale when the China locale's data is missing or
            // unsupported.
            val languageResult = tts.setLanguage(Locale.CHINA)
            if (languageResult == TextToSpeech.LANG_MISSING_DATA || languageResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                tts.setLanguage(Locale.CHINESE)
            }
            tts.setSpeechRate(0.95f)
            ready.set(true)
            flushPendingSpeak()
        }
    }

    fun shutdown() {
        pendingSpeak.clear()
        audioQueue.clear()
        playingAudio = false
        releasePlayer()
        engine?.stop()
        engine?.shutdown()
        engine = null
        ready.set(false)
        starting.set(false)
    }

    /**
     * Replaces anything queued and clears playingAudio so the new URL starts at once;
     * playNextInQueue releases the current player first.
     */
    @JavascriptInterface
    fun playUrl(url: String?) {
        val src = url?.trim().orEmpty()
        if (src.isBlank()) return
        Log.i(TAG, "playUrl ${src.take(120)}")
        main.post {
            audioQueue.clear()
            audioQueue.addLast(src)
            playingAudio = false
            playNextInQueue()
        }
    }

    /**
     * Accepts a JSON array or a plain separated list; an empty result returns before the queue is
     * touched, so current playback continues.
     */
    @JavascriptInterface
    fun playUrls(urlsJson: String?) {
        val raw = urlsJson?.trim().orEmpty()
        if (raw.isBlank()) return
        main.post {
            val list = parseUrlList(raw)
            if (list.isEmpty()) return@post
            Log.i(TAG, "playUrls n=${list.size}")
            audioQueue.clear()
            list.forEach { audioQueue.addLast(it) }
            playingAudio = false
            playNextInQueue()
        }
    }

    @JavascriptInterface
    fun speak(text: String?) {
        val line = text?.trim().orEmpty()
        if (line.isBlank()) return
        main.post {
            ensure()
            enqueueSpeak(line)
        }
    }

    @JavascriptInterface
    fun speakTicket(ticketNo: String?, recall: Boolean) {
        val no = ticketNo?.trim().orEmpty()
        if (no.isBlank()) return
        val spoken = spellTicketNo(no)
        val text = if (recall) "$spoken 号，请到前台" else "$spoken 号到前台就餐"
        speak(text)
    }

    /**
     * Input that is not a JSON array makes JSONArray throw, and the text is split instead:
     * "u1,u2\nu3" gives three URLs; blank entries are dropped either way.
     */
    private fun parseUrlList(raw: String): List<String> {
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val u = arr.optString(i, "").trim()
                    if (u.isNotBlank()) add(u)
                }
            }
        } catch (_: Throwable) {
            raw.split(',', '\n', '\r').map { it.trim() }.filter { it.isNotBlank() }
        }
    }

    /**
     * Completion, error and setup failure all clear playingAudio and call back here, so a bad URL
     * is skipped and the rest still play; the chain ends when the queue is empty.
     */
    private fun playNextInQueue() {
        if (playingAudio) return
        val url = audioQueue.removeFirstOrNull() ?: return
        playingAudio = true
        releasePlayer()
        try {
            val mp = MediaPlayer()
            player = mp
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            mp.setDataSource(url)
            // Playback starts only after the asynchronous prepare finishes.
            mp.setOnPreparedListener { it.start() }
            mp.setOnCompletionListener {
                playingAudio = false
                releasePlayer()
                playNextInQueue()
            }
            mp.setOnErrorListener { _, what, extra ->
                Log.w(TAG, "MediaPlayer error what=$what extra=$extra url=${url.take(80)}")
                playingAudio = false
                releasePlayer()
                playNextInQueue()
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener and advance the queue twice.
                true
            }
            mp.prepareAsync()
        } catch (t: Throwable) {
            Log.w(TAG, "playNext failed", t)
            playingAudio = false
            releasePlayer()
            playNextInQueue()
        }
    }

    /**
     * Listeners are cleared first so stopping and releasing cannot re-enter the queue; exceptions
     * are swallowed and player is always set to null.
     */
    private fun releasePlayer() {
        try {
            player?.apply {
                setOnCompletionListener(null)
                setOnErrorListener(null)
                setOnPreparedListener(null)
                if (isPlaying) stop()
                reset()
                release()
            }
        } catch (_: Throwable) {
        }
        player = null
    }

    private fun enqueueSpeak(text: String) {
        // While not ready, the text is buffered, init is requested, and a flush is retried after
        // 700 ms; if still not ready, the text stays until the init callback flushes it. QUEUE_ADD
        // appends after any speech in progress.
        if (!ready.get() || engine == null) {
            pendingSpeak.addLast(text)
            while (pendingSpeak.size > 8) pendingSpeak.removeFirst()
            ensure()
            main.postDelayed({ flushPendingSpeak() }, 700)
            return
        }
        engine?.speak(text, TextToSpeech.QUEUE_ADD, null, System.currentTimeMillis().toString())
    }

    private fun flushPendingSpeak() {
        if (!ready.get()) return
        val tts = engine ?: return
        while (pendingSpeak.isNotEmpty()) {
            tts.speak(pendingSpeak.removeFirst(), TextToSpeech.QUEUE_ADD, null, System.currentTimeMillis().toString())
        }
    }

    companion object {
        private const val TAG = "DisplayTts"

        /**
         * Letters and digits are uppercased, whitespace is dropped, and every other character is
         * kept, each item separated by one space: " b-07 " gives "B - 0 7".
         */
        fun spellTicketNo(raw: String): String {
            val trimmed = raw.trim()
            val out = StringBuilder()
            for (ch in trimmed) {
                when {
                    ch.isLetterOrDigit() -> {
                        if (out.isNotEmpty()) out.append(' ')
                        out.append(ch.uppercaseChar())
                    }
                    ch.isWhitespace() -> {}
                    else -> {
                        if (out.isNotEmpty()) out.append(' ')
                        out.append(ch)
                    }
                }
            }
            return out.toString().ifBlank { trimmed }
        }
    }
}
