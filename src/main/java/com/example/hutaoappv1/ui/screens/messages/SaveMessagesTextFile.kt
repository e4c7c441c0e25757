/*
 * Saves the text at uriString to targetUri on the IO dispatcher, then clears isSaving and shows a
 * success or failure toast.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveMessagesTextFile(
    context: Context,
    uriString: String,
    targetUri: Uri,
    isSaving: MutableState<Boolean>,
) {
    val saved = withContext(Dispatchers.IO) {
        saveMessagesTextFileToUri(
            context = context,
            uriString = uriString,
            targetUri = targetUri,
        )
    }
    // This runs back on the caller's dispatcher after withContext returns, which lets the Toast
    // and the state write leave the IO thread.
    isSaving.value = false
    Toast.makeText(
        context,
        if (saved) "文件已保存" else "保存文件失败，请重试",
        Toast.LENGTH_SHORT,
    ).show()
}
