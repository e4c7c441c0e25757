/*
 * Runs as a click callback that forwards a text file to one chat session. It hides the dialog and
 * sets isSharing, prepares the file off the main thread, sends it via the repository, then clears
 * isSharing and shows a toast.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.data.local.ImSessionEntity
import com.example.hutaoappv1.im.repository.ImRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ShareTextPreviewAction(
    private val scope: CoroutineScope,
    private val showShareDialog: MutableState<Boolean>,
    private val isSharing: MutableState<Boolean>,
    private val context: Context,
    private val repository: ImRepository,
    private val session: ImSessionEntity,
    private val uriString: String,
    private val safeTitle: String,
) : () -> Unit {
    override fun invoke() {
        showShareDialog.value = false
        isSharing.value = true
        scope.launch {
            // Preparation runs on the IO dispatcher; sending resumes in the scope's context.
            val prepared = withContext(Dispatchers.IO) {
                buildPreparedMessagesTextFile(context, uriString, safeTitle)
            }
            // Reset isSharing on this early return too, or it stays set.
            if (prepared == null) {
                isSharing.value = false
                Toast.makeText(context, "文件读取失败，无法转发", Toast.LENGTH_SHORT).show()
                return@launch
            }
            val result = repository.sendMediaMessage(session.sessionId, prepared)
            isSharing.value = false
            // Success names the session, using sessionId when displayName is null or blank.
            val toastText = if (result.isSuccess) {
                "已转发到 ${session.displayName?.takeIf { it.isNotBlank() } ?: session.sessionId}"
            } else {
                result.exceptionOrNull()?.message ?: "转发失败"
            }
            Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show()
        }
    }
}
