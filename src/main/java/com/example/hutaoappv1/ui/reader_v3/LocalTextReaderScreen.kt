/*
 * Reads a text file named by a URI string on the IO dispatcher and, once it has loaded, shows it
 * in ReadingScreen. Until then it shows a spinner, or an error message if the read returned null.
 * Both content and error state are keyed on uriString, so a new URI resets them and starts a fresh
 * load.
 */
package com.example.hutaoappv1.ui.reader_v3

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
fun LocalTextReaderScreen(
    title: String,
    uriString: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val model: ReaderViewModel = viewModel()

    var content by remember(uriString) { mutableStateOf<String?>(null) }
    var errorText by remember(uriString) { mutableStateOf("") }

    // Keying the effect on uriString cancels a read still running for the previous URI and starts
    // one for the new URI.
    LaunchedEffect(uriString) {
        val loaded = withContext(Dispatchers.IO) {
            readMessagesTextFileContent(context, uriString)
        }
        content = loaded
        // A null result sets a nonblank error, which replaces the spinner below. A successful load
        // clears any earlier error.
        errorText = if (loaded == null) "文本文件读取失败" else ""
    }

    // Content stays null both while loading and after a failed read, so the else branch serves
    // both cases.
    if (content != null) {
        ReadingScreen(
            viewModel = model,
            0,
            0,
            title = title,
            content = content,
            onBack = onBack
        )
    } else {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .statusBarsPadding(),
            contentAlignment = Alignment.Center
        ) {
            // errorText starts empty, so a blank value means the read has not finished yet.
            if (errorText.isBlank()) {
                CircularProgressIndicator()
            } else {
                Text(errorText, color = textHint, fontSize = 14.sp)
            }
        }
    }
}
