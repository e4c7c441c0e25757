package com.example.hutaoappv1.im.repository

import com.example.hutaoappv1.im.data.local.ImMessageEntity
import com.example.hutaoappv1.security.SecurityManager
import kotlinx.coroutines.withTimeout

/**
 * 发送媒体消息的封装（包含上传逻辑）
 */
private suspend fun ImRepository.sendMediaMessage(
    payload: ImPreparedMediaMessage,
    sessionId: String,
    pendingMessage: ImMessageEntity,
    localId: Long
): Result<Unit> {
    return runCatching {
        SecurityManager.devLog(
            "IM media send start: type=${payload.msgType}, session=$sessionId, size=${payload.asset.fileSize}"
        )
        // Only video needs a cover; a video without one fails before any upload starts.
        val coverFileId = if (payload.msgType == "video") {
            val cover = payload.coverAsset ?: throw IllegalArgumentException("视频缺少封面")
            // Each upload gets its own 300000 ms (5 minute) limit, so a video can take up to 10
            // minutes in uploads.
            withTimeout(300000L) { uploadCoverFileId(cover) }
        } else {
            null
        }
        val fileId = withTimeout(300000L) { uploadMediaFileId(payload, coverFileId, localId) }
        val content = buildMediaContent(
            msgType = payload.msgType,
            fileId = fileId,
            durationSec = payload.asset.durationSec
        )
        SecurityManager.devLog(
            "IM media send uploaded: type=${payload.msgType}, fileId=$fileId"
        )
        // The cover's fileId is stored in thumbUrl.
        val uploadedPendingMessage = pendingMessage.copy(
            localId = localId,
            bodyText = content,
            fileId = fileId,
            thumbUrl = coverFileId
        )

        // getOrThrow turns a send failure into a failure of this whole block, so the failure
        // handling below runs.
        sendExistingPendingMessage(uploadedPendingMessage, localId).getOrThrow()
        refreshSessionMessages(sessionId)
        SecurityManager.devLog("IM media send success: type=${payload.msgType}, session=$sessionId")
    }.also { result ->
        clearUploadProgress(localId)
        result.onFailure { error ->
            val errorMessage = sendFailureMessage(error, allowDownInitialFailure = true)
            // The original pendingMessage is passed here, not the uploaded copy, together with
            // localId.
            markPendingSendFailed(pendingMessage, localId, errorMessage)
            SecurityManager.devLog(
                "IM media send failed: type=${payload.msgType}, session=$sessionId, error=${error.javaClass.simpleName}:${error.message}"
            )
        }
    }
}
