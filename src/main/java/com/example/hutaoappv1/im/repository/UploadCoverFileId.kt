package com.example.hutaoappv1.im.repository

/**
 * Uploads a video cover as an image with the size check on and no cover of its own.
 */
private suspend fun ImRepository.uploadCoverFileId(cover: ImUploadAsset): String {
    return uploadMediaAsset(
        msgType = "image",
        asset = cover,
        validateSize = true,
        coverFileId = null
    )
}
