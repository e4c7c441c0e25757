/*
 * Reads a local text file by URI on the IO dispatcher and shows it in the shared reading screen,
 * with a spinner while loading and an error message when the read returns null. Both state holders
 * are keyed on the URI, so a new URI resets them and starts a fresh load.
 */
package com.example.hutaoappv1.ui.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
    val vm = viewModel<ReaderViewModel>()
    val content = remember(uriString) { mutableStateOf<String?>(null) }
    val err = remember(uriString) { mutableStateOf("") }
    // Restarts whenever uriString changes; the blocking read runs off the main thread, and results
    // are written back after withContext returns.
    LaunchedEffect(uriString) {
        val c = withContext(Dispatchers.IO) {
            readMessagesTextFileContent(context, uriString)
        }
        content.value = c
        // Null means the read failed, and this non-blank message replaces the spinner.
        err.value = if (content.value == null) "文本文件读取失败" else ""
    }
    when {
        // Content is checked first, so an error message is never shown once text has loaded.
        content.value != null -> ReadingScreen(vm, 0, 0, title, content.value, onBack = onBack)
        err.value.isNotBlank() -> Box(
            modifier = Modifier.fillMaxSize().background(Color.White).statusBarsPadding(),
            contentAlignment = Alignment.Center
        ) { Text(err.value, fontSize = 14.sp, color = textHint) }
        else -> Box(
            modifier = Modifier.fillMaxSize().background(Color.White).statusBarsPadding(),
            contentAlignment = Alignment.Center
        ) { CircularProgressIndicator() }
    }
}
