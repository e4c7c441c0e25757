/*
 * Uploads a post's image or video in three steps: a grant from the server, a PUT of the bytes,
 * then a confirm call. bbsUploadPreparedMedia uploads the optional cover and then the main file,
 * each through bbsUploadAsset. bbsUploadAsset gets the grant through bbsUploadCall, PUTs the bytes
 * whole or in parts through bbsPutBytes, and then confirms. Every failure surfaces as an
 * IllegalStateException.
 */
package com.example.hutaoappv1.ui.screens

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.im.repository.ImPreparedMediaMessage
import com.example.hutaoappv1.im.repository.ImUploadAsset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/*
 * BBS media upload, authorised like the chat's: bbs_upload_auth.php grants one file (a single upload
 * URL or part URLs), the bytes are PUT there, then bbs_upload_confirm.php or
 * bbs_upload_multipart_complete.php makes it usable (endpoint names inferred from the IM ones).
 */

/**
 * Uploads a prepared image or video (a video's cover first) and reports progress from 0 to 1;
 * throws with the server's message when any step fails.
 */
internal suspend fun bbsUploadPreparedMedia(
    prepared: ImPreparedMediaMessage,
    onProgress: suspend (Float) -> Unit
): BbsUploadResult = withContext(Dispatchers.IO) {
    // The cover goes first because its file id is sent with the main file's confirm call. It
    // reports no progress, so the 0 to 1 range covers only the main file.
    val cover = prepared.coverAsset?.let { bbsUploadAsset("image", it, null, isCover = true) {} }
    val file = bbsUploadAsset(prepared.msgType, prepared.asset, cover?.fileId, isCover = false, onProgress)
    BbsUploadResult(file.fileId, file.fileUrl, cover?.fileId.orEmpty(), cover?.fileUrl.orEmpty())
}

private suspend fun bbsUploadAsset(
    fileType: String,
    asset: ImUploadAsset,
    coverFileId: String?,
    isCover: Boolean,
    onProgress: suspend (Float) -> Unit
): BbsUploadResult {
    val authData = bbsUploadCall("bbs_upload_auth.php", mapOf(
        "file_type" to fileType, "file_ext" to asset.fileExt, "file_size" to asset.fileSize,
        "mime_type" to asset.mimeType.ifBlank { null }, "file_name" to asset.fileName.ifBlank { null },
        "width" to asset.width, "height" to asset.height, "duration" to asset.durationSec, "is_cover" to if (isCover) 1 else null
    ))
    val auth = with(BbsModerationApi) {
        BbsUploadAuthState(
            string(authData, "file_id"), string(authData, "upload_mode"), string(authData, "upload_url"),
            string(authData, "content_type").ifBlank { asset.mimeType },
            bbsMapList(authData, "part_urls").map { BbsUploadPartState(int(it, "part_number", 0), string(it, "upload_url")) },
            int(authData, "part_size", 0)
        )
    }
    // Parts are used only when the grant says multipart and also gives part URLs and a positive
    // part size. Otherwise the whole file goes in one PUT.
    val done = if (auth.uploadMode == "multipart" && auth.partUrls.isNotEmpty() && auth.partSize > 0) {
        // Offsets follow the position in the sorted list, not the part number. With a 5 MB part
        // size and a 12 MB file the ranges are 0–5, 5–10 and 10–12 MB, and progress goes 5/12,
        // 10/12, then 1.
        val parts = auth.partUrls.sortedBy { it.partNumber }.mapIndexed { index, part ->
            val from = index * auth.partSize
            val to = minOf(asset.bytes.size, from + auth.partSize)
            val etag = bbsPutBytes(part.uploadUrl, asset.bytes.copyOfRange(from, to), auth.contentType)
            onProgress(to.toFloat() / asset.bytes.size.coerceAtLeast(1))
            // Each part's ETag goes to the complete call, paired with its part number.
            mapOf("PartNumber" to part.partNumber, "ETag" to etag)
        }
        bbsUploadCall("bbs_upload_multipart_complete.php", mapOf("file_id" to auth.fileId, "parts" to parts, "cover_file_id" to coverFileId))
    } else {
        bbsPutBytes(auth.uploadUrl, asset.bytes, auth.contentType)
        onProgress(1f)
        bbsUploadCall("bbs_upload_confirm.php", mapOf("file_id" to auth.fileId, "cover_file_id" to coverFileId))
    }
    // The file id in the confirm answer wins, and the granted id is the fallback.
    return BbsUploadResult(BbsModerationApi.string(done, "file_id").ifBlank { auth.fileId }, BbsModerationApi.string(done, "file_url"))
}

/** One logged-in upload call; its data map, or an exception with the server's message. */
private fun bbsUploadCall(name: String, params: Map<String, Any?>): Map<String, Any?> {
    // Request params come after the session fields, so a param with the same key replaces one of
    // them. A null response fails with the generic message.
    val response = BbsScreenApi.bbsPost(
        BBS_API + name,
        mapOf("token" to UserSession.token, "merchant_id" to AppConfig.MERCHANT_ID, "site_id" to AppConfig.SITE_ID) + params
    ) ?: throw IllegalStateException("上传失败")
    // Any code other than 0, or a missing code (read as -1), throws with the server's message or
    // the generic one.
    if (BbsModerationApi.int(response, "code", -1) != 0) {
        throw IllegalStateException(BbsModerationApi.string(response, "message").ifBlank { "上传失败" })
    }
    return bbsMap(response, "data")
}

/** PUTs the bytes to an upload URL; returns the ETag the server answers. */
private fun bbsPutBytes(url: String, bytes: ByteArray, contentType: String): String {
    val conn = URL(url).openConnection() as HttpURLConnection
    try {
        conn.requestMethod = "PUT"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", contentType.ifBlank { "application/octet-stream" })
        // Sends an exact Content-Length and streams the body instead of buffering it.
        conn.setFixedLengthStreamingMode(bytes.size)
        conn.outputStream.use { it.write(bytes) }
        if (conn.responseCode !in 200..299) throw IllegalStateException("上传失败（${conn.responseCode}）")
        // The ETag's quotes are trimmed off, and a missing header gives an empty string.
        return conn.getHeaderField("ETag").orEmpty().trim('"')
    } finally {
        conn.disconnect()
    }
}
