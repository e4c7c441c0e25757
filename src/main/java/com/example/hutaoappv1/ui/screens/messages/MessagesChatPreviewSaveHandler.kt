/*
 * Runs the gallery save on the IO dispatcher and then reports the outcome through the shared
 * operation hint.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handlePreviewSave(
    context: Context,
    previewVideoUrl: MutableState<String>,
    operationHint: MutableState<String>
) {
    val ok = withContext(Dispatchers.IO) {
        saveMessagesMediaAction(context, previewVideoUrl)
    }
    setOperationHint(operationHint, if (ok) "已保存到相册" else "保存失败")
}
