/*
 * Reads a message's text file into a string on the IO dispatcher, choosing a reader by the trimmed
 * input's prefix: an HTTP(S) GET, the path of a file URI, a content resolver stream, or otherwise
 * a plain path. Every branch decodes the bytes as UTF-8, and any exception yields null.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import android.net.Uri
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The text of a message's text file: a file:// or content:// URI, a plain local path, or an
 * http(s) URL. Null when it can't be read.
 */
suspend fun readMessagesTextFileContent(context: Context, uriString: String): String? = withContext(Dispatchers.IO) {
    try {
        val s = uriString.trim()
        when {
            s.startsWith("http://", ignoreCase = true) || s.startsWith("https://", ignoreCase = true) -> {
                val conn = URL(s).openConnection() as HttpURLConnection
                try {
                    conn.connectTimeout = 15_000
                    conn.readTimeout = 30_000
                    // Any status other than 200 gives null without reading the body.
                    if (conn.responseCode != 200) null
                    else conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                } finally {
                    conn.disconnect()
                }
            }
            // A file URI with no path, or whose path is a directory or an absent file, gives null
            // rather than throwing.
            s.startsWith("file://", ignoreCase = true) -> Uri.parse(s).path?.let { File(it) }?.takeIf { it.isFile }?.readText(Charsets.UTF_8)
            s.startsWith("content://", ignoreCase = true) ->
                context.contentResolver.openInputStream(Uri.parse(s))?.use { it.readBytes().toString(Charsets.UTF_8) }
            else -> File(s).takeIf { it.isFile }?.readText(Charsets.UTF_8)
        }
    } catch (e: Exception) {
        null
    }
}
