/*
 * Turns an avatar URL into an image model for Compose, backed by a disk cache under the app cache
 * directory. rememberMessagesAvatarModel first holds the normalized URL, then on the IO dispatcher
 * looks for a cached file. If none exists, it downloads one and swaps the model to that file's
 * Uri. Cache file names come from a SHA-256 hash of a normalized form of the URL plus a recognized
 * image extension. Downloads follow redirects by hand and write through a temporary file that is
 * renamed into place.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val MAX_AVATAR_REDIRECTS = 5

private fun normalizeMessagesAvatarUrl(avatarUrl: String, preferHttps: Boolean = true): String {
    val trimmed = avatarUrl.trim()
    if (trimmed.isBlank()) return ""
    return when {
        trimmed.startsWith("//") -> if (preferHttps) "https:$trimmed" else "http:$trimmed"
        else -> trimmed
    }
}

@Composable
fun rememberMessagesAvatarModel(avatarUrl: String): Any? {
    val context = LocalContext.current
    val appContext = context.applicationContext
    val normalizedUrl = remember(avatarUrl) { normalizeMessagesAvatarUrl(avatarUrl, preferHttps = true) }
    // Keyed on avatarUrl, so a new URL resets the state to its own normalized form. The value is
    // null for a blank URL, and otherwise a String URL or a file Uri.
    val avatarModel = remember(avatarUrl) {
        mutableStateOf<Any?>(normalizedUrl.takeIf { it.isNotBlank() })
    }

    // The effect restarts when the URL changes, cancelling the previous run. Both disk and network
    // steps run on Dispatchers.IO.
    LaunchedEffect(appContext, avatarUrl, normalizedUrl) {
        if (normalizedUrl.isBlank()) {
            avatarModel.value = null
            return@LaunchedEffect
        }
        val cachedUri = withContext(Dispatchers.IO) {
            getCachedMessagesAvatarUri(appContext, normalizedUrl)
        }
        if (cachedUri != null) {
            avatarModel.value = cachedUri
            return@LaunchedEffect
        }

        // On a cache miss the remote URL is shown while the download runs, and if the download
        // fails the model stays on that URL.
        avatarModel.value = normalizedUrl

        val freshUri = withContext(Dispatchers.IO) {
            cacheMessagesAvatarFromUrl(appContext, normalizedUrl)
        }
        if (freshUri != null) {
            avatarModel.value = freshUri
        }
    }

    return avatarModel.value
}

/**
 * Every lookup and download goes through this, so a cache directory that has been cleared is
 * created again on demand.
 */
private fun getMessagesAvatarCacheDir(context: Context): File {
    return File(context.cacheDir, "im_avatar_cache").apply {
        if (!exists()) mkdirs()
    }
}

private fun getCachedMessagesAvatarUri(context: Context, avatarUrl: String): Uri? {
    val cacheFile = getMessagesAvatarCacheFile(context, avatarUrl) ?: return null
    return Uri.fromFile(cacheFile)
}

private fun getMessagesAvatarCacheFile(context: Context, avatarUrl: String): File? {
    if (avatarUrl.isBlank()) return null
    val cacheFile = File(
        getMessagesAvatarCacheDir(context),
        buildMessagesAvatarCacheFileName(avatarUrl)
    )
    if (cacheFile.exists() && cacheFile.length() > 0) {
        return cacheFile
    }
    // A zero-length file counts as a miss and is removed, so the next download can write that name
    // afresh.
    if (cacheFile.exists()) {
        cacheFile.delete()
    }
    return null
}

/**
 * Does blocking network and file work, so it must run off the main thread. Any failure, such as an
 * HTTP error, too many redirects or a failed rename, is caught and returns null.
 */
private fun cacheMessagesAvatarFromUrl(context: Context, avatarUrl: String): Uri? {
    if (avatarUrl.isBlank()) return null
    getCachedMessagesAvatarUri(context, avatarUrl)?.let { return it }

    return runCatching {
        val cacheFile = File(
            getMessagesAvatarCacheDir(context),
            buildMessagesAvatarCacheFileName(avatarUrl)
        )

        // The copy goes to a unique temporary file that is moved under the final name only once
        // it is complete, so a failed or concurrent download never leaves a partial cached avatar.
        val tempFile = File.createTempFile("avatar_", ".tmp", cacheFile.parentFile)
        try {
            openAvatarInputStream(avatarUrl).use { input ->
                tempFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            if (!tempFile.renameTo(cacheFile)) throw IOException("Avatar cache rename failed")
        } finally {
            // After a successful rename the temporary file no longer exists and this does nothing.
            // After a failure it removes the partial copy.
            tempFile.delete()
        }

        Uri.fromFile(cacheFile)
    }.getOrNull()
}

/**
 * URLs that normalize to the same key share one file, for example ones that differ only in host
 * case or fragment. The extension is read from the URL path.
 */
private fun buildMessagesAvatarCacheFileName(avatarUrl: String): String {
    val stableKey = normalizeMessagesAvatarCacheKey(avatarUrl)
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(stableKey.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
    val extension = guessAvatarFileExtension(avatarUrl)
    return if (extension.isNotBlank()) "avatar_$digest.$extension" else "avatar_$digest"
}

private fun normalizeMessagesAvatarCacheKey(avatarUrl: String): String {
    return runCatching {
        val url = URL(avatarUrl)
        buildString {
            append(url.protocol.lowercase(Locale.ROOT))
            append("://")
            append(url.host.lowercase(Locale.ROOT))
            // URL.port is -1 when no port is written, so an explicit ":443" still gives a
            // different key from the same URL without it.
            if (url.port > 0) {
                append(':')
                append(url.port)
            }
            append(url.path)
            val query = url.query
            if (!query.isNullOrBlank()) {
                append('?')
                append(url.query)
            }
        }
    }.getOrElse {
        // When the string cannot be parsed as a URL, only the fragment is stripped and the rest is
        // used as it is.
        avatarUrl.substringBefore('#')
    }
}

private fun guessAvatarFileExtension(avatarUrl: String): String {
    val path = runCatching { URL(avatarUrl).path }.getOrDefault(avatarUrl)
    val raw = path.substringAfterLast('.', "").lowercase(Locale.ROOT)
    return when (raw) {
        "jpg", "jpeg", "png", "webp", "gif" -> raw
        else -> ""
    }
}

/**
 * Each pass makes one request with automatic redirects off, so Location headers are resolved here.
 * Any status other than 200 or 3xx is an error. The returned stream keeps the connection open, and
 * the caller must close it.
 */
private fun openAvatarInputStream(avatarUrl: String): InputStream {
    val originalUrl = avatarUrl.trim()
    var effectiveUrl = originalUrl
    var useScheme = originalUrl.startsWith("//")
    effectiveUrl = normalizeMessagesAvatarUrl(effectiveUrl, preferHttps = true)
    var fallbackAttempted = false
    var hops = 0
    var redirecting = true
    // hops counts both redirects and the HTTP fallback, so at most five requests are made and a
    // fifth increment ends the loop.
    while (redirecting && hops < MAX_AVATAR_REDIRECTS) {
        redirecting = false
        var shouldFallback = false
        val result = runCatching {
            val connection = (URL(effectiveUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 30_000
                instanceFollowRedirects = false
            }
            connection.connect()
            val code = connection.responseCode
            if (code in 300..399) {
                val redirect = connection.getHeaderField("Location")
                connection.disconnect()
                if (redirect.isNullOrBlank()) throw IOException("Avatar redirect missing location")
                effectiveUrl = when {
                    redirect.startsWith("http") -> redirect
                    redirect.startsWith("//") -> normalizeMessagesAvatarUrl(redirect, preferHttps = effectiveUrl.startsWith("https://", ignoreCase = true))
                    else -> URL(URL(effectiveUrl), redirect).toString()
                }
                redirecting = true
                hops++
                return@runCatching null
            }
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect()
                throw IOException("Avatar HTTP $code")
            }
            connection.inputStream
        }
        // The retry goes back to the original address rather than the latest redirect target, and
        // it happens at most once.
        result.onFailure { error ->
            // A protocol-relative URL that fails over HTTPS is retried once over HTTP.
            if (useScheme && !fallbackAttempted && effectiveUrl.startsWith("https://", ignoreCase = true)) {
                fallbackAttempted = true
                effectiveUrl = normalizeMessagesAvatarUrl(originalUrl, preferHttps = false)
                redirecting = true
                hops++
                shouldFallback = true
            }
            // Any other failure, including a failure after the fallback, propagates to the caller.
            if (!shouldFallback) throw error
        }.onSuccess { stream ->
            if (stream != null) return stream
        }
    }
    throw IOException("Avatar redirect too many times")
}
