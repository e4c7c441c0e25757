package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState

// Sets the upload progress on the block whose id matches placeholderId.
internal fun updateBlockProgress(contentBlocks: MutableState<List<EditBlock>>, placeholderId: String, progress: Float?) {
    // Replaces the whole list instead of mutating it, so observers of the state see a change; no
    // match leaves blocks unchanged.
    setBbsReplyContentBlocks(
        contentBlocks,
        bbsReplyContentBlocks(contentBlocks).map { block ->
            if (block.id == placeholderId) {
                // A null progress clears the upload progress on that block.
                block.copy(uploadProgress = progress)
            } else block
        },
    )
}
