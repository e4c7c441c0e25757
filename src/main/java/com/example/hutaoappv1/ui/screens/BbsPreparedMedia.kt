/*
 * Builds a prepared media message from a picked local item, then uploads it while reporting each
 * progress value back into the editor block whose id matches the placeholder.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImPreparedMediaMessage
import com.example.hutaoappv1.ui.screens.messages.MessagesLocalMediaItem
import com.example.hutaoappv1.ui.screens.messages.buildPreparedMessagesMediaMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun bbsPreparedMedia(
  context: Context,
  target: MessagesLocalMediaItem,
): ImPreparedMediaMessage? {
  return buildPreparedMessagesMediaMessage(
    context = context,
    uri = target.uri,
    kind = target.kind,
  )
}

internal suspend fun bbsUploadMediaResult(
  prepared: ImPreparedMediaMessage,
  contentBlocks: MutableState<List<EditBlock>>,
  placeholderId: String,
): BbsUploadResult {
  return bbsUploadPreparedMedia(prepared = prepared) { progress ->
    // Progress is written into the placeholder block on the main thread.
    withContext(Dispatchers.Main) {
      // A new mapped list is assigned rather than editing blocks in place, so the state write is
      // observed; if no block has placeholderId, the content stays unchanged.
      contentBlocks.value = contentBlocks.value.map { block ->
        if (block.id == placeholderId) {
          block.copy(uploadProgress = progress)
        } else {
          block
        }
      }
    }
  }
}
