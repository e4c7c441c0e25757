/*
 * Sends reader text-to-speech audio messages to logcat only while LOG_AUDIO_CHUNKS is true. Also
 * builds short byte digests and masked, truncated text snippets for log lines.
 */
package com.example.hutaoappv1.tts

import android.util.Log
import java.security.MessageDigest

object TtsDebugLog {
    private const val TAG_AUDIO = "ReaderTtsAudio"
    private const val TAG_HIGHLIGHT = "ReaderTtsHL"
    private const val TAG_WS = "ReaderTtsWs"
    private const val LOG_AUDIO_CHUNKS = false

    fun audio(message: String) {
        if (LOG_AUDIO_CHUNKS) Log.d(TAG_AUDIO, message)
    }

    fun hl(message: String) {
    }

    fun d(message: String) {
    }

    fun w(message: String) {
    }

    fun e(message: String, throwable: Throwable? = null) {
    }

    fun shortHash(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Keeps the first 6 of the 32 SHA-256 bytes as lowercase hex, which gives a 12-character
        // tag.
        return digest.take(6).joinToString("") { "%02x".format(it) }
    }

    fun safeSnippet(text: String, max: Int = 240): String {
        // Quoted token and ct values become *** before the text is cut to max characters.
        val maskedToken = text.replace(Regex("""\"token\"\s*:\s*\"[^\"]+\""""), """"token":"***"""")
        val maskedCt = maskedToken.replace(Regex("""\"ct\"\s*:\s*\"[^\"]+\""""), """"ct":"***"""")
        return if (maskedCt.length > max) maskedCt.take(max) + "..." else maskedCt
    }
}
