package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.data.local.ImStickerEntity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/*
 * The IM media cache: files downloaded from a message's URL are kept under cacheDir/im_media/<kind>/
 * named by their file id, so a second view or play reads the local copy.
 */

private fun messagesCacheFile(context: Context, kind: String, fileId: String, name: String = ""): File {
    // Every character other than letters, digits, dot, underscore and hyphen becomes an
    // underscore, so the id "a/b c" yields "a_b_c".
    val safeId = fileId.replace(Regex("[^A-Za-z0-9._-]"), "_")
    // Only slashes and backslashes are replaced in the name; with id "a_b_c" and name "x/y.txt"
    // the file becomes "a_b_c_x_y.txt".
    val safeName = name.replace(Regex("[/\\\\]"), "_")
    // mkdirs runs on every lookup so the directory exists before a download writes into it; its
    // result is ignored, since it is false when the directory already exists.
    val dir = File(context.cacheDir, "im_media/$kind").apply { mkdirs() }
    // A blank name leaves just the id, as for images, voice and video; text entries add the given
    // name after the id.
    return File(dir, if (safeName.isBlank()) safeId else "${safeId}_$safeName")
}

/** Downloads [url] into [target] (through a temporary file); null when the download fails. */
private fun downloadMessagesFile(url: String, target: File, onProgress: ((Float) -> Unit)? = null): File? {
    if (url.isBlank()) return null
    // An existing non-empty target is returned with no network call, which is how repeat views
    // read the cached copy; onProgress is not called in this case.
    if (target.exists() && target.length() > 0) return target
    // runCatching turns any exception (bad URL, connection or I/O failure) into null; a return
    // inside it leaves the whole function, because runCatching is inline.
    return runCatching {
        val connection = URL(url).openConnection() as HttpURLConnection
        // 30 s to connect and 60 s between reads.
        connection.connectTimeout = 30_000
        connection.readTimeout = 60_000
        try {
            // Any non-2xx status gives null, and the finally block still disconnects.
            if (connection.responseCode !in 200..299) return null
            // contentLengthLong is -1 when the server sends no length, and then no intermediate
            // progress is reported.
            val total = connection.contentLengthLong
            // Bytes go to "<name>.part" beside the target, and the cache path is filled only by
            // the rename after the copy ends.
            val temp = File(target.parentFile, target.name + ".part")
            connection.inputStream.use { input ->
                temp.outputStream().use { output ->
                    val buffer = ByteArray(16 * 1024)
                    var done = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        // Progress is the fraction read so far: with a total of 32768 bytes, the
                        // first full 16 KiB buffer reports 0.5.
                        if (total > 0) onProgress?.invoke(done.toFloat() / total)
                    }
                }
            }
            // The rename runs only after use has closed both streams.
            temp.renameTo(target)
            // 1f is reported at the end even when the length was unknown.
            onProgress?.invoke(1f)
            target
        } finally {
            connection.disconnect()
        }
    }.getOrNull()
}

/**
 * Each cache function returns null for a blank id, because the id names the file in the cache.
 */
internal fun cacheMessagesImageFromUrl(context: Context, fileId: String, imageUrl: String): File? =
    if (fileId.isBlank()) null else downloadMessagesFile(imageUrl, messagesCacheFile(context, "image", fileId))

internal fun cacheMessagesVoiceFromUrl(context: Context, fileId: String, voiceUrl: String): File? =
    if (fileId.isBlank()) null else downloadMessagesFile(voiceUrl, messagesCacheFile(context, "voice", fileId))

internal fun cacheMessagesVideoFromUrlWithProgress(
    context: Context,
    fileId: String,
    videoUrl: String,
    onProgress: (Float) -> Unit,
): File? = if (fileId.isBlank()) null else downloadMessagesFile(videoUrl, messagesCacheFile(context, "video", fileId), onProgress)

internal fun cacheMessagesTextFileFromUrlWithProgress(
    context: Context,
    fileId: String,
    downloadUrl: String,
    fallbackName: String,
    onProgress: (Float) -> Unit,
): File? = if (fileId.isBlank()) null else
    downloadMessagesFile(downloadUrl, messagesCacheFile(context, "text", fileId, fallbackName), onProgress)

internal fun hasCachedMessagesImage(context: Context, fileId: String): Boolean =
    fileId.isNotBlank() && messagesCacheFile(context, "image", fileId).let { it.exists() && it.length() > 0 }

internal fun hasCachedMessagesVideo(context: Context, fileId: String): Boolean =
    fileId.isNotBlank() && messagesCacheFile(context, "video", fileId).let { it.exists() && it.length() > 0 }

/**
 * The path is built before the blank-id check, but a blank id gives null either way.
 */
internal fun getCachedMessagesTextFile(context: Context, fileId: String, name: String): File? =
    messagesCacheFile(context, "text", fileId, name).takeIf { fileId.isNotBlank() && it.exists() && it.length() > 0 }

/** The cached copy of an image or sticker, else its URL, else its local file. */
internal fun resolveMessagesImageDisplayUrl(context: Context, message: MessagesChatMessage): String {
    // Checks the cache by file id, so an earlier cacheMessagesImageFromUrl for the same id
    // switches the result to the local copy.
    if (hasCachedMessagesImage(context, message.fileId)) {
        return Uri.fromFile(messagesCacheFile(context, "image", message.fileId)).toString()
    }
    // Falls back to localMediaUrl when mediaUrl is blank; the result is blank when both are.
    return message.mediaUrl.ifBlank { message.localMediaUrl }
}

/** The cached copy of a sticker, else its URL, else its local file. */
internal fun resolveMessagesStickerDisplayUrl(context: Context, sticker: ImStickerEntity): String {
    if (hasCachedMessagesImage(context, sticker.fileId)) {
        return Uri.fromFile(messagesCacheFile(context, "image", sticker.fileId)).toString()
    }
    return sticker.fileUrl.ifBlank { sticker.localPath }
}

/** Downloads a sticker into the image cache under its file id. */
internal fun cacheMessagesSticker(context: Context, entity: ImStickerEntity): File? =
    cacheMessagesImageFromUrl(context, entity.fileId, entity.fileUrl)

/** The cached copy of a video, else its URL, else its local file. */
internal fun resolveMessagesVideoPlayUrl(context: Context, message: MessagesChatMessage): String {
    if (hasCachedMessagesVideo(context, message.fileId)) {
        return Uri.fromFile(messagesCacheFile(context, "video", message.fileId)).toString()
    }
    // For video the remote address is actionUrl, not mediaUrl.
    return message.actionUrl.ifBlank { message.localMediaUrl }
}

/** The local file of a voice message (the recording of this device), as a URI; blank when none. */
internal fun resolveMessagesVoicePlayPath(context: Context, message: MessagesChatMessage): String {
    // Voice playback never looks at the download cache, only at localMediaUrl.
    val local = message.localMediaUrl
    return when {
        local.isBlank() -> ""
        local.startsWith("content://") || local.startsWith("file://") -> local
        File(local).exists() -> Uri.fromFile(File(local)).toString()
        else -> ""
    }
}

/**
 * A .txt suffix in any case, ignoring surrounding spaces, or a text/plain type is enough; a null
 * mime never matches.
 */
internal fun isMessagesTxtFile(name: String, mime: String? = null): Boolean =
    name.trim().endsWith(".txt", ignoreCase = true) || mime.equals("text/plain", ignoreCase = true)

/** Opens a downloaded text file in the reader, or says the download failed; clears the download state. */
internal fun showDownloadedTextFile(
    file: File?,
    onNavigateToLocalTextReader: (title: String, path: String) -> Unit,
    message: MessagesChatMessage,
    textDownloadingMsgIdState: MutableState<String>,
    textDownloadProgressState: MutableState<Float>,
    operationHintState: MutableState<String>,
) {
    // The downloading id and progress are reset first on both paths, so the row stops showing
    // progress whether the download worked or not.
    textDownloadingMsgIdState.value = ""
    textDownloadProgressState.value = 0f
    if (file == null) {
        operationHintState.value = "文本文件下载失败"
        return
    }
    // A successful open clears any earlier failure hint.
    operationHintState.value = ""
    onNavigateToLocalTextReader(message.title.ifBlank { "文本文件" }, Uri.fromFile(file).toString())
}
