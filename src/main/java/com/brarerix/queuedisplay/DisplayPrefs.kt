/*
 * Stores a server base URL and a display token in private SharedPreferences and builds the
 * queue-display page address from them. The base is normalized when written and falls back to the
 * default when missing or blank, and the token is trimmed. The companion helpers normalize a base
 * and split a pasted link, path or query string into a base and a token, so callers can fill both
 * settings from one paste.
 */
package com.brarerix.queuedisplay

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

class DisplayPrefs(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var baseUrl: String
        get() = prefs.getString(KEY_BASE, DEFAULT_BASE)?.trim().orEmpty().ifBlank { DEFAULT_BASE }
        set(value) = prefs.edit().putString(KEY_BASE, normalizeBase(value)).apply()

    var token: String
        get() = prefs.getString(KEY_TOKEN, "")?.trim().orEmpty()
        set(value) {
            prefs.edit().putString(KEY_TOKEN, value.trim()).commit()
        }

    /**
     * Checks only the length of the trimmed token, so any token of eight or more characters counts
     * as configured.
     */
    val isConfigured: Boolean
        get() = token.length >= 8

    fun displayUrl(): String {
        val base = normalizeBase(baseUrl)
        return "$base/queue-display/?t=${Uri.encode(token)}"
    }

    fun clearToken() {
        prefs.edit().remove(KEY_TOKEN).commit()
    }

    companion object {
        private const val PREFS = "queue_display"
        private const val KEY_BASE = "base_url"
        private const val KEY_TOKEN = "display_token"
        private const val DEFAULT_BASE = "https://queue.example"

        fun normalizeBase(raw: String): String {
            var base = raw.trim().trimEnd('/')
            if (base.isBlank()) return DEFAULT_BASE
            if (!base.startsWith("http://") && !base.startsWith("https://")) {
                base = "https://$base"
            }
            return base.trimEnd()
        }

        /**
         * Extracts the base URL and the display token from a pasted full link,
         * a path with query string, or a bare query string.
         * A blank token is returned as null.
         */
        fun parsePaste(raw: String): Pair<String?, String?> {
            val input = raw.trim()
            if (input.isBlank()) return null to null

            if (input.startsWith("http://") || input.startsWith("https://")) {
                val uri = Uri.parse(input)
                return parsePasteFromUri(uri)
            }

            // A path such as "/queue-display/?t=x" is parsed under an added scheme and host; that
            // host is discarded and only the token is returned.
            if (input.startsWith("/")) {
                val uri = Uri.parse("https://placeholder.local$input")
                return null to parsePasteFromUri(uri).second
            }

            if (input.contains("t=") || input.contains("token=")) {
                val uri = Uri.parse("https://placeholder.local/?$input")
                return null to parsePasteFromUri(uri).second
            }

            // Any other non-blank text is taken whole as the token.
            return null to input
        }

        private fun parsePasteFromUri(uri: Uri): Pair<String?, String?> {
            val base = if (!uri.scheme.isNullOrBlank() && !uri.host.isNullOrBlank()) {
                buildString {
                    append(uri.scheme)
                    append("://")
                    append(uri.host)
                    if (uri.port != -1) {
                        append(":")
                        append(uri.port)
                    }
                }
            } else {
                null
            }
            // The first parameter present wins, so an empty "t=" is chosen, becomes blank after
            // trim, and yields null without falling back to "token" or "display_token".
            val token = (uri.getQueryParameter("t")
                ?: uri.getQueryParameter("token")
                ?: uri.getQueryParameter("display_token"))
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            return base to token
        }
    }
}
