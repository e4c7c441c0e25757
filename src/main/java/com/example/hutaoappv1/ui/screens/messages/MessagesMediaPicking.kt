/*
 * Reads media picked on the device into upload-ready descriptions and writes previewed media back
 * to shared storage, using the content resolver, MediaStore and MediaMetadataRetriever. On the
 * picker path, queryRecentMessagesMedia lists the items. buildPreparedMessagesMediaMessage then
 * reads the chosen URI in full, settles its name, MIME type and extension, adds kind-specific
 * dimensions or duration and, for video, a cover asset. Failures become null, an empty list or
 * false rather than exceptions, so callers branch on those values. The suspend functions switch to
 * the IO dispatcher themselves.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.example.hutaoappv1.im.repository.ImPreparedMediaMessage
import com.example.hutaoappv1.im.repository.ImUploadAsset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL

/*
 * Picking and preparing local media for the chat (and for the BBS editor, feedback and the group
 * avatar): the MediaStore query of recent media, the prepared upload of a picked file (bytes, name,
 * type, size, dimensions, duration, a JPEG cover for a video) and the save of a previewed image or
 * video to the gallery.
 */

/** "m:ss", or "h:mm:ss" from an hour on. */
internal fun formatMessagesDurationMs(ms: Long): String {
    // Adds 500 ms before dividing, so seconds round to the nearest, and negatives count as 0:
    // 61_400 ms gives 61 s, "1:01"; 3_599_500 ms gives 3600 s, "1:00:00".
    val totalSec = (ms.coerceAtLeast(0L) + 500L) / 1000L
    val hours = totalSec / 3600
    val minutes = (totalSec % 3600) / 60
    val seconds = totalSec % 60
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%d:%02d".format(minutes, seconds)
}

/** The word a hint uses for a media kind. */
internal fun messagesMediaTypeLabel(mediaType: String): String = when (mediaType) {
    "image" -> "图片"
    "video" -> "视频"
    "voice", "audio" -> "语音"
    "sticker" -> "表情"
    "file" -> "文件"
    else -> "媒体"
}

/** The bytes of a file:// URI (read from its path) or of any other URI (through the resolver). */
private fun readMessagesUriBytes(context: Context, uri: Uri): ByteArray? =
    if (uri.scheme == "file") {
        uri.path?.let(::File)?.takeIf { it.exists() }?.readBytes()
    } else {
        // Other schemes go through the resolver; a null stream gives null, and exceptions reach
        // the caller.
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }

/** The display name of a picked file; the last path segment when the provider has none. */
internal fun queryMessagesDisplayName(context: Context, uri: Uri): String {
    // A failing query counts as having no name.
    val name = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull()
    // A blank or missing name falls back to the text after the last slash of the URI's last
    // segment, or to an empty string.
    return name?.ifBlank { null } ?: uri.lastPathSegment.orEmpty().substringAfterLast('/')
}

/** Keeps read access to a picked document beyond the picker's grant; nothing when none can be kept. */
internal fun takeMessagesPersistableReadPermission(context: Context, uri: Uri) {
    // The error is swallowed, for instance the SecurityException thrown when the URI came without
    // a persistable grant.
    runCatching {
        context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}

/**
 * JvmName gives this extension its own JVM name, because on the JVM it has the same (Context, Uri)
 * signature as the top-level function.
 */
@JvmName("takeMessagesPersistableReadPermissionOf")
internal fun Context.takeMessagesPersistableReadPermission(uri: Uri) = takeMessagesPersistableReadPermission(this, uri)

/**
 * The device's recent images, videos or audio files (newest first, at most 500), each with its
 * album and, for video and audio, its length.
 */
internal fun queryRecentMessagesMedia(context: Context, mediaType: String): List<MessagesLocalMediaItem> {
    // Any kind other than video, voice or audio reads the image collection.
    val collection = when (mediaType) {
        "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        "voice", "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    }
    // Only timed kinds ask for DURATION, so for images its column index is -1 and durationMs stays
    // 0.
    val timed = mediaType == "video" || mediaType == "voice" || mediaType == "audio"
    val projection = listOfNotNull(
        MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.BUCKET_ID,
        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
        if (timed) MediaStore.MediaColumns.DURATION else null
    ).toTypedArray()
    val items = mutableListOf<MessagesLocalMediaItem>()
    // A failing query or cursor keeps whatever was added so far, possibly nothing.
    runCatching {
        context.contentResolver.query(
            collection, projection, null, null, "${MediaStore.MediaColumns.DATE_ADDED} DESC"
        )?.use { cursor ->
            val idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID)
            // Optional columns are looked up by index and checked against -1 below, so a missing
            // column gives an empty name or album instead of an error.
            val nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
            val albumIdIndex = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_ID)
            val albumNameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
            val durationIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DURATION)
            // The size check ends the walk at 500 items even when the cursor holds more.
            while (cursor.moveToNext() && items.size < 500) {
                val id = cursor.getLong(idIndex)
                // Each item's URI is the collection URI with its _ID appended; audio is relabelled
                // "voice" so the chat sees one kind.
                items += MessagesLocalMediaItem(
                    id = id,
                    uri = ContentUris.withAppendedId(collection, id),
                    kind = if (mediaType == "audio") "voice" else mediaType,
                    displayName = if (nameIndex >= 0) cursor.getString(nameIndex).orEmpty() else "",
                    albumId = if (albumIdIndex >= 0 && !cursor.isNull(albumIdIndex)) cursor.getLong(albumIdIndex) else null,
                    albumName = if (albumNameIndex >= 0) cursor.getString(albumNameIndex).orEmpty() else "",
                    durationMs = if (durationIndex >= 0) cursor.getLong(durationIndex) else 0L
                )
            }
        }
    }
    return items
}

private fun messagesExtOf(name: String, mime: String): String {
    // The text after the last dot, lower-cased, wins when it has 1 to 8 characters: "photo.JPG"
    // gives "jpg".
    val fromName = name.substringAfterLast('.', "").lowercase()
    if (fromName.isNotBlank() && fromName.length <= 8) return fromName
    // A name with no dot or a longer suffix falls back to the MIME map, or to an empty string.
    return MimeTypeMap.getSingleton().getExtensionFromMimeType(mime).orEmpty()
}

/**
 * Sources in order: the resolver's type, the type for the extension, then
 * application/octet-stream.
 */
private fun messagesMimeOf(context: Context, uri: Uri, ext: String): String =
    runCatching { context.contentResolver.getType(uri) }.getOrNull()?.ifBlank { null }
        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        ?: "application/octet-stream"

/** The first frame of a video as a JPEG, with its size; null when no frame can be read. */
private fun messagesVideoCover(context: Context, uri: Uri, name: String): ImUploadAsset? {
    // Reads the frame at time 0; release runs in finally, so the retriever is freed even when
    // setDataSource throws.
    val frame = runCatching {
        MediaMetadataRetriever().run {
            try {
                setDataSource(context, uri)
                getFrameAtTime(0L)
            } finally {
                release()
            }
        }
    }.getOrNull() ?: return null
    // The frame is compressed to JPEG at quality 85 in memory.
    val bytes = ByteArrayOutputStream().use { out ->
        frame.compress(Bitmap.CompressFormat.JPEG, 85, out)
        out.toByteArray()
    }
    // The cover is also written to im_media/cover, named by the current time, so its path can
    // become the main asset's thumbnail.
    val coverFile = File(File(context.cacheDir, "im_media/cover").apply { mkdirs() }, "${System.currentTimeMillis()}.jpg")
    // A failed write is ignored: the bytes are still returned, though localPath may then name no
    // file.
    runCatching { coverFile.writeBytes(bytes) }
    // The name drops the video's last extension: "clip.mp4" gives "clip_cover.jpg".
    return ImUploadAsset(
        bytes = bytes,
        fileName = name.substringBeforeLast('.') + "_cover.jpg",
        fileExt = "jpg",
        mimeType = "image/jpeg",
        localPath = coverFile.absolutePath,
        width = frame.width,
        height = frame.height
    )
}

/**
 * Reads a picked file into a prepared message of the given kind (image, video, voice, file or
 * sticker): its bytes, name, extension, type and size, an image's dimensions, a video's or
 * voice's length and a video's cover. Null when the file can't be read.
 */
internal suspend fun buildPreparedMessagesMediaMessage(
    context: Context,
    uri: Uri,
    kind: String,
): ImPreparedMediaMessage? = withContext(Dispatchers.IO) {
    runCatching {
        // return@runCatching leaves only the runCatching block, which then yields null.
        val bytes = readMessagesUriBytes(context, uri) ?: return@runCatching null
        if (bytes.isEmpty()) return@runCatching null
        // A file with no name is called "file".
        val name = queryMessagesDisplayName(context, uri).ifBlank { "file" }
        val guessedMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
        // When resolver and extension give nothing, messagesMimeOf yields octet-stream, and the
        // lower-cased extension's guess then replaces it.
        val mime = messagesMimeOf(context, uri, name.substringAfterLast('.', "")).let {
            if (it == "application/octet-stream" && guessedMime != null) guessedMime else it
        }
        val ext = messagesExtOf(name, mime)
        var width: Int? = null
        var height: Int? = null
        var durationSec: Int? = null
        when (kind) {
            "image", "sticker" -> {
                // inJustDecodeBounds reads only the header, filling outWidth and outHeight without
                // building a bitmap; a failed decode leaves them non-positive, which become null.
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                width = options.outWidth.takeIf { it > 0 }
                height = options.outHeight.takeIf { it > 0 }
            }
            "video", "voice" -> runCatching {
                // Errors from the retriever are caught here, so a file whose metadata can't be
                // read is still prepared, without length or size.
                MediaMetadataRetriever().run {
                    try {
                        setDataSource(context, uri)
                        val ms = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                        // Rounds to the nearest second with a floor of 1: 1_499 ms gives 1 s,
                        // 2_500 ms gives 3 s, and 200 ms gives 1 instead of 0.
                        if (ms > 0) durationSec = ((ms + 500L) / 1000L).toInt().coerceAtLeast(1)
                        width = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()
                        height = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()
                    } finally {
                        release()
                    }
                }
            }
        }
        // localPath keeps the picked URI string, not a file system path.
        val asset = ImUploadAsset(
            bytes = bytes,
            fileName = name,
            fileExt = ext,
            mimeType = mime,
            localPath = uri.toString(),
            width = width,
            height = height,
            durationSec = durationSec
        )
        // Only video gets a cover; its local path becomes the main asset's thumbnailLocalPath, and
        // a null cover leaves the asset unchanged.
        val cover = if (kind == "video") messagesVideoCover(context, uri, name) else null
        ImPreparedMediaMessage(
            msgType = kind,
            asset = cover?.let { asset.copy(thumbnailLocalPath = it.localPath) } ?: asset,
            coverAsset = cover
        )
    }.getOrNull()
}

/**
 * The same JVM signature clash as above is avoided with a separate name.
 */
@JvmName("buildPreparedMessagesMediaMessageOf")
internal suspend fun Context.buildPreparedMessagesMediaMessage(uri: Uri, mediaType: String): ImPreparedMediaMessage? =
    buildPreparedMessagesMediaMessage(this, uri, mediaType)

/** A picked audio file as a voice message. */
internal suspend fun prepareAudioMessage(context: Context, uri: Uri): ImPreparedMediaMessage? =
    buildPreparedMessagesMediaMessage(context, uri, "voice")

/** A video's first frame for the media browser's grid; null when none can be read. */
internal suspend fun loadMessagesVideoThumbnailModel(context: Context, uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
    // The same first-frame read as the upload cover, but it returns the Bitmap itself, with
    // nothing compressed or saved.
    runCatching {
        MediaMetadataRetriever().run {
            try {
                setDataSource(context, uri)
                getFrameAtTime(0L)
            } finally {
                release()
            }
        }
    }.getOrNull()
}

/**
 * Copies a previewed image or video (an http(s) URL, a file:// or content:// URI, or a path) into
 * the shared Pictures or Movies folder; false when it can't be read or written.
 */
internal suspend fun saveMessagesMediaToGallery(context: Context, mediaUrl: String, videoMode: Boolean): Boolean =
    withContext(Dispatchers.IO) {
        runCatching {
            if (mediaUrl.isBlank()) return@runCatching false
            val bytes = when {
                // http(s) addresses are read in full through URL.openStream.
                mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://") -> URL(mediaUrl).openStream().use { it.readBytes() }
                mediaUrl.startsWith("content://") || mediaUrl.startsWith("file://") -> readMessagesUriBytes(context, Uri.parse(mediaUrl))
                else -> File(mediaUrl).takeIf { it.exists() }?.readBytes()
            } ?: return@runCatching false
            if (bytes.isEmpty()) return@runCatching false
            // Image bytes starting with 0x89 and then 'P' are saved as PNG and all others as JPEG;
            // video is always labelled MP4, whatever its bytes.
            val ext = if (videoMode) "mp4" else if (bytes.size > 3 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte()) "png" else "jpg"
            val mime = if (videoMode) "video/mp4" else if (ext == "png") "image/png" else "image/jpeg"
            val values = ContentValues().apply {
                // The current time in ms makes each save's name different.
                put(MediaStore.MediaColumns.DISPLAY_NAME, "hutao_${System.currentTimeMillis()}.$ext")
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                // RELATIVE_PATH places the file under Pictures/Hutao or Movies/Hutao.
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    "${if (videoMode) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES}/Hutao"
                )
            }
            val collection = if (videoMode) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val resolver = context.contentResolver
            // insert creates the gallery entry first; a null result means nothing was created, so
            // false.
            val target = resolver.insert(collection, values) ?: return@runCatching false
            val written = resolver.openOutputStream(target)?.use { it.write(bytes); true } ?: false
            // When no output stream opens, the empty entry is deleted so it does not stay in the
            // gallery.
            if (!written) resolver.delete(target, null, null)
            written
        }.getOrDefault(false)
    }
