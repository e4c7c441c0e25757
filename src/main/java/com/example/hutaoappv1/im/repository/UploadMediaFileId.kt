package com.example.hutaoappv1.im.repository

/**
 * Uploads the main media without the size check and reports progress against the local message row
 * by localId.
 */
private suspend fun ImRepository.uploadMediaFileId(
    payload: ImPreparedMediaMessage,
    coverFileId: String?,
    localId: Long
): String {
    return uploadMediaAsset(
        msgType = payload.msgType,
        asset = payload.asset,
        validateSize = false,
        coverFileId = coverFileId,
        onProgress = { progress -> updateUploadProgress(localId, progress) }
    )
}
