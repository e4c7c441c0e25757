/*
 * Uploads a prepared media message for a reply and passes each progress value to the matching
 * placeholder block, returning the upload result once bbsUploadPreparedMedia finishes.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImPreparedMediaMessage

internal suspend fun bbsReplyUploadResult(
    message: ImPreparedMediaMessage,
    contentBlocks: MutableState<List<EditBlock>>,
    placeholderId: String,
): BbsUploadResult = bbsUploadPreparedMedia(
    prepared = message,
    onProgress = { progress ->
        bbsReplyUploadProgress(
            contentBlocks = contentBlocks,
            placeholderId = placeholderId,
            progress = progress,
        )
    },
)
