/*
 * Shows a local text file in the reader. It reads the file's content off the main thread, then
 * passes the whole string to ReadingScreen. A spinner shows while loading, and a hint message
 * shows if reading returns null. Both state values are keyed on uriString, so a new URI resets
 * them and restarts the load.
 */
package com.example.hutaoappv1.ui.reader_v2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.hutaoappv1.ui.screens.messages.readMessagesTextFileContent
import com.example.hutaoappv1.ui.theme.textHint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun LocalTextReaderScreen(title: String, uriString: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val model: ReaderViewModel = viewModel()
    var content by remember(uriString) { mutableStateOf<String?>(null) }
    var errorText by remember(uriString) { mutableStateOf("") }
    // The effect is cancelled and relaunched whenever uriString changes, and the read runs on the
    // IO dispatcher.
    LaunchedEffect(uriString) {
        content = withContext(Dispatchers.IO) { readMessagesTextFileContent(context, uriString) }
        // A null result counts as failure and sets a visible error message.
        errorText = if (content == null) "文本文件读取失败" else ""
    }

    // The local copy lets the delegated state smart-cast to non-null for ReadingScreen.
    val text = content
    // Content is checked before the error. Null content with a blank error means the read is still
    // pending.
    when {
        text != null -> ReadingScreen(model, 0, 0, sourceFileName = title, text = text, onBack = onBack)
        errorText.isNotBlank() -> {
            Box(Modifier.fillMaxSize().background(Color.White).statusBarsPadding(), contentAlignment = Alignment.Center) {
                Text(errorText, color = textHint, fontSize = 14.sp)
            }
        }
        else -> {
            Box(Modifier.fillMaxSize().background(Color.White).statusBarsPadding(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
    }
}
