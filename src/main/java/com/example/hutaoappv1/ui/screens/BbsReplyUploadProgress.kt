/*
 * Writes upload progress onto the placeholder block, switching to the main dispatcher so
 * contentBlocks state is changed on the UI thread.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun bbsReplyUploadProgress(
    contentBlocks: MutableState<List<EditBlock>>,
    placeholderId: String,
    progress: Float,
): Unit = withContext(Dispatchers.Main) {
    updateBlockProgress(contentBlocks, placeholderId, progress)
}
