package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.im.data.local.ImSessionEntity
import com.example.hutaoappv1.im.repository.ImPreparedMediaMessage
import com.example.hutaoappv1.im.repository.ImRepository
import com.example.hutaoappv1.im.repository.ImUploadAsset
import com.example.hutaoappv1.ui.theme.HutaoAppColors
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The text of the previewed file (a file or content URI, a path or an http(s) URL); null when it can't be read. */
internal suspend fun loadTextContent(context: Context, uriString: String): String? = readTextFileContent(context, uriString)

/** Copies the previewed file to the document the user created; [onExporting] gets false once done. */
internal suspend fun saveTextToUri(context: Context, uriString: String, targetUri: Uri, onExporting: (Boolean) -> Unit) {
    // saveMessagesTextFile takes a MutableState flag; it starts true, and the value left in it
    // afterwards goes to onExporting.
    val isSaving = mutableStateOf(true)
    // The toast of the result is shown from the main thread.
    withContext(Dispatchers.Main) { saveMessagesTextFile(context, uriString, targetUri, isSaving) }
    onExporting(isSaving.value)
}

/** The bytes of a local text file: a file or content URI, or a plain path. */
private fun readMessagesTextFileBytes(context: Context, uriString: String): ByteArray? = runCatching {
    // Surrounding spaces are trimmed, and the scheme checks ignore case.
    val s = uriString.trim()
    when {
        s.startsWith("content://", ignoreCase = true) -> context.contentResolver.openInputStream(Uri.parse(s))?.use { it.readBytes() }
        // isFile rejects directories and missing paths, which give null.
        s.startsWith("file://", ignoreCase = true) -> Uri.parse(s).path?.let { File(it) }?.takeIf { it.isFile }?.readBytes()
        else -> File(s).takeIf { it.isFile }?.readBytes()
    }
}.getOrNull()

/** A txt file ready to send as a file message, named [title] (with .txt); null when it can't be read. */
internal fun buildPreparedMessagesTextFile(context: Context, uriString: String, title: String): ImPreparedMediaMessage? {
    val bytes = readMessagesTextFileBytes(context, uriString) ?: return null
    // A blank title becomes "message.txt", and a title without a .txt suffix gets one: "notes"
    // gives "notes.txt", while "a.TXT" stays as it is.
    val name = title.ifBlank { "message.txt" }.let { if (it.endsWith(".txt", ignoreCase = true)) it else "$it.txt" }
    val localPath = Uri.parse(uriString).takeIf { it.scheme == "file" }?.path.orEmpty()
    return ImPreparedMediaMessage("file", ImUploadAsset(bytes, name, "txt", "text/plain", localPath = localPath))
}

/** Writes the text file at [uriString] into [targetUri]; false when either side fails. */
internal fun saveMessagesTextFileToUri(context: Context, uriString: String, targetUri: Uri): Boolean = runCatching {
    // A local read comes first; when it fails, a string starting with "http" (any case) is fetched
    // in full, and anything else returns false.
    val bytes = readMessagesTextFileBytes(context, uriString)
        ?: if (uriString.startsWith("http", ignoreCase = true)) java.net.URL(uriString).readBytes() else return false
    // A null output stream returns false, and write errors are caught and also give false.
    context.contentResolver.openOutputStream(targetUri)?.use { it.write(bytes) } ?: return false
    true
}.getOrDefault(false)

/** Sends the previewed txt file into [targetSession] as a file message, reporting through the callbacks. */
internal fun forwardTextFileToSession(
    context: Context,
    repository: ImRepository,
    sourceFileUri: String,
    fileName: String,
    targetSession: ImSessionEntity,
    onStart: (Boolean) -> Unit,
    showError: (String) -> Unit,
    showSuccess: (String) -> Unit,
    scope: CoroutineScope,
) {
    // onStart(true) fires at once, before the coroutine starts; both the read failure and the send
    // result later call onStart(false).
    onStart(true)
    scope.launch(Dispatchers.Main) {
        // Only the file read runs on IO; the rest of the coroutine, callbacks included, runs on
        // Main.
        val prepared = withContext(Dispatchers.IO) { buildPreparedMessagesTextFile(context, sourceFileUri, fileName) }
        if (prepared == null) {
            onStart(false)
            showError("文件读取失败，无法转发")
            return@launch
        }
        // sendMediaMessage gives a Result, which is checked below instead of thrown.
        val result = repository.sendMediaMessage(targetSession.sessionId, prepared)
        onStart(false)
        if (result.isSuccess) {
            // The session is named by displayName, or by its id when that is blank.
            showSuccess("已转发到 ${targetSession.displayName.ifBlank { targetSession.sessionId }}")
        } else {
            // Falls back to a fixed text when the failure has no message.
            showError(result.exceptionOrNull()?.message ?: "转发失败")
        }
    }
}

/** The share dialog's row click of [MessagesTextPreviewItemContent]. */
internal fun shareMessageSession(
    scope: CoroutineScope,
    showShareDialog: MutableState<Boolean>,
    isSharing: MutableState<Boolean>,
    context: Context,
    repository: ImRepository,
    entity: ImSessionEntity,
    uriString: String,
    sessionTitle: String,
) = ShareTextPreviewAction(scope, showShareDialog, isSharing, context, repository, entity, uriString, sessionTitle).invoke()

/** One session in the text preview's forward dialog: avatar, name and last message. */
@Composable
internal fun ForwardTargetItem(session: ImSessionEntity, enabled: Boolean, onSelect: () -> Unit, colors: HutaoAppColors) {
    // Maps the session to a row model giving the avatar label, colours and URL, the title and the
    // preview.
    val row = session.toMessagesForwardTarget()
    // When enabled is false, the row ignores taps but is still drawn.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onSelect).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MessagesAvatarCircle(row.avatarLabel, row.avatarColor, row.avatarTextColor, row.avatarUrl, size = 38.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(row.title, color = colors.textPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank preview shows a fixed placeholder.
            Text(row.preview.ifBlank { "暂无消息" }, color = colors.textHint, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
    // The divider is drawn after the row, outside its clickable area.
    HorizontalDivider(color = colors.divider)
}
