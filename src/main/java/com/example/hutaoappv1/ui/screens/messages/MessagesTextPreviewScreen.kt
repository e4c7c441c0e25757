/*
 * Shows a chat's plain-text file, given as a URI string, and offers three actions on it: save a
 * copy, forward it to a chat session, or open it in the reader. When uriString is set or changes,
 * a LaunchedEffect reads the text on the IO dispatcher and moves the body from loading to either
 * error or content. Saving first opens the system document picker, then hands the chosen target to
 * saveTextToUri, which reports progress back through isExporting. Forwarding reads the live
 * session list from imRepository, shows it in a dialog and passes the chosen session to
 * forwardTextFileToSession, which drives isSharing. The route class at the end connects the screen
 * to the app navigator.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.LocalAppNavigator
import com.example.hutaoappv1.LocalTextReaderRoute
import com.example.hutaoappv1.im.rememberImRepository
import com.example.hutaoappv1.ui.theme.LocalAppColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Renders the whole screen. title is used for the heading, the suggested save name and the reader
 * route; uriString is the source for loading, saving and forwarding; onBack is called only by the
 * back arrow.
 */
@Composable
fun MessagesTextPreviewScreen(
    title: String,
    uriString: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val nav = LocalAppNavigator.current
    val colors = LocalAppColors.current
    val scope = rememberCoroutineScope()
    val imRepository = rememberImRepository()
    // The initial empty list means the forward dialog shows its "no targets" text until the
    // repository emits its first list of sessions.
    val sessions by imRepository.observeSessions().collectAsState(initial = emptyList())
    // Recomputed only when the session list changes. The targets are ordered by sortKey with the
    // highest first, so a session with sortKey 9 is listed above one with 3.
    val forwardSessions = remember(sessions) {
        sessions
            // Sessions of type 99 are not offered as forward targets
            .filter { it.sessionType != 99 }
            .sortedByDescending { it.sortKey }
    }

    // Every per-file state below is keyed by uriString, so opening a different file resets it all
    // to these initial values. A null content means the text has not loaded yet or failed to load.
    var content by remember(uriString) { mutableStateOf<String?>(null) }
    var isLoading by remember(uriString) { mutableStateOf(true) }
    // Becomes true before the document picker opens. It is cleared when the picker is cancelled,
    // and otherwise through the callback passed to saveTextToUri.
    var isExporting by remember(uriString) { mutableStateOf(false) }
    var isSharing by remember(uriString) { mutableStateOf(false) }
    // An empty string means no error; the body's `when` shows this text only when it is not blank.
    var errorText by remember(uriString) { mutableStateOf("") }
    var showForwardDialog by remember(uriString) { mutableStateOf(false) }

    // Example: a blank title gives "message.txt", "notes" gives "notes.txt", and "Log.TXT" stays
    // as it is because the suffix check ignores case.
    val fileName = remember(title) {
        val base = title.ifBlank { "message.txt" }
        if (base.endsWith(".txt", ignoreCase = true)) base else "$base.txt"
    }

    // The picker creates a text/plain document and proposes fileName, which is passed at launch,
    // as its name.
    val createDocumentLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("text/plain")
    ) { targetUri ->
        if (targetUri == null) {
            // A null result means the picker was dismissed. Without this reset, the save button
            // would stay disabled and keep showing its spinner.
            isExporting = false
            return@rememberLauncherForActivityResult
        }
        // The save runs in the composition's scope, so it is cancelled if the screen leaves
        // composition.
        scope.launch {
            saveTextToUri(context, uriString, targetUri) { exporting ->
                isExporting = exporting
            }
        }
    }

    // Runs again for each new uriString. Loading and error are reset first so a previous failure
    // does not stay visible while the new file loads.
    LaunchedEffect(uriString) {
        isLoading = true
        errorText = ""
        // The read happens off the main thread. A null result is treated as a failed load.
        content = withContext(Dispatchers.IO) { loadTextContent(context, uriString) }
        if (content == null) {
            errorText = "文本内容加载失败"
        }
        isLoading = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
    ) {
        Spacer(Modifier.windowInsetsTopHeight(WindowInsets.statusBars))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = colors.textPrimary)
            }
            Spacer(modifier = Modifier.weight(1f))
            // Only opens the target dialog. It is disabled while a forward is running or when
            // there is no source URI.
            IconButton(
                onClick = { showForwardDialog = true },
                enabled = !isSharing && uriString.isNotBlank()
            ) {
                if (isSharing) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(20.dp),
                        color = colors.textPrimary,
                        strokeWidth = 2.dp
                    )
                } else {
                    Icon(Icons.Filled.Share, contentDescription = "分享", tint = colors.textPrimary)
                }
            }
        }

        Text(
            text = fileName,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 8.dp),
            color = colors.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 23.sp
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The !isExporting check and the enabled flag together make sure a second tap cannot
            // open another picker before the first export finishes.
            Button(
                onClick = {
                    if (!isExporting) {
                        isExporting = true
                        createDocumentLauncher.launch(fileName)
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp),
                enabled = !isExporting && uriString.isNotBlank(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.buttonPrimary,
                    contentColor = colors.buttonOnPrimary
                )
            ) {
                if (isExporting) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(18.dp),
                        color = colors.buttonOnPrimary,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(text = "下载文件到手机", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
            }

            // Pushes the reader route with the same title and URI. Unlike the other two actions,
            // this button is not disabled when uriString is blank.
            OutlinedButton(
                onClick = { nav.push(LocalTextReaderRoute(title, uriString)) },
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.textPrimary),
                content = MessagesTextPreviewScreenSingletons.openInBuiltInReaderLabel
            )
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(colors.surface)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The branch order matters: loading wins over error, and error wins over content. Once
            // loading ends, a null content always comes with errorText set, so orEmpty below only
            // satisfies the nullable type.
            when {
                isLoading -> {
                    Column(
                        modifier = Modifier.align(Alignment.Center),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator(color = colors.buttonPrimary)
                        Text(text = "正在加载文本...", color = colors.textSecondary, fontSize = 15.sp)
                    }
                }

                errorText.isNotBlank() -> {
                    Text(
                        text = errorText,
                        modifier = Modifier.align(Alignment.Center),
                        color = colors.textSecondary,
                        fontSize = 16.sp
                    )
                }

                else -> {
                    // The whole text goes into one Text, and this modifier makes it scroll
                    // vertically inside the rounded box.
                    Text(
                        text = content.orEmpty(),
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState()),
                        color = colors.textPrimary,
                        fontSize = 16.sp,
                        lineHeight = 25.sp
                    )
                }
            }
        }
        Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
    }

    // The dialog closes on an outside tap, on Cancel, or as soon as a target is chosen.
    if (showForwardDialog) {
        AlertDialog(
            onDismissRequest = { showForwardDialog = false },
            title = {
                Text("转发到聊天会话", color = colors.textPrimary, fontWeight = FontWeight.SemiBold)
            },
            text = {
                if (forwardSessions.isEmpty()) {
                    Text("当前暂无可转发的目标会话", color = colors.textSecondary, fontSize = 14.sp)
                } else {
                    LazyColumn(modifier = Modifier.height(320.dp)) {
                        // Items are keyed by sessionId, so those keys must be unique within the
                        // list. On selection the dialog closes before forwarding starts. onStart
                        // toggles isSharing, which disables both the share button and these items,
                        // and errors and successes each appear as a short toast.
                        items(
                            count = forwardSessions.size,
                            key = { forwardSessions[it].sessionId }
                        ) { index ->
                            ForwardTargetItem(
                                session = forwardSessions[index],
                                enabled = !isSharing,
                                onSelect = {
                                    showForwardDialog = false
                                    forwardTextFileToSession(
                                        context = context,
                                        repository = imRepository,
                                        sourceFileUri = uriString,
                                        fileName = fileName,
                                        targetSession = forwardSessions[index],
                                        onStart = { isSharing = it },
                                        showError = {
                                            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
                                        },
                                        showSuccess = {
                                            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
                                        },
                                        scope = scope
                                    )
                                },
                                colors = colors
                            )
                        }
                    }
                }
            },
            confirmButton = MessagesTextPreviewScreenSingletons.emptyForwardConfirmButton,
            dismissButton = {
                TextButton(onClick = { showForwardDialog = false }, content = MessagesTextPreviewScreenSingletons.cancelForwardLabel)
            },
            containerColor = colors.surface
        )
    }
}

/** The text preview of a chat's txt file: read it, save it to the phone, forward it to a session, open it in the reader. */
data class MessagesTextPreviewRoute(val title: String, val uriString: String) : com.example.hutaoappv1.AppRoute {
    /**
     * Back pops this route off the navigator instead of calling anything on the screen itself.
     */
    @Composable
    override fun Content(nav: com.example.hutaoappv1.AppNavigator) = MessagesTextPreviewScreen(title, uriString, onBack = { nav.pop() })
}
