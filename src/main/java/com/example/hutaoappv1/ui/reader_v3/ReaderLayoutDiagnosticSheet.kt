/*
 * Shows layout diagnostics as a bottom sheet over a dimmed backdrop, with buttons to copy, share
 * or close. The composable hands the current config to ReaderLayoutDiagnostics.snapshotConfig in
 * an effect. It then builds one report string from toShareableText and the logged lines, and all
 * three buttons act on that same string. Tapping the backdrop calls onDismiss, while taps on the
 * sheet itself are swallowed.
 */
package com.example.hutaoappv1.ui.reader_v3

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.data.model.ReaderConfig
import com.example.hutaoappv1.data.model.ReaderTheme

/** The menu's "排版诊断": the layout figures of ReaderLayoutDiagnostics as text, to copy or share. */
@Composable
fun ReaderLayoutDiagnosticSheet(config: ReaderConfig, onDismiss: () -> Unit, bottomPadding: Dp = 0.dp) {
    val context = LocalContext.current
    // Only the NIGHT theme gets the dark palette; every other theme uses the white sheet and
    // near-black text.
    val dark = config.theme == ReaderTheme.NIGHT
    val bg = if (dark) Color(0xFF1C1C1E) else Color.White
    val textColor = if (dark) Color(0xFFF2F2F7) else Color(0xFF111111)
    // The effect runs after this composition and runs again only when config changes by equality.
    // The report string below is computed in the same pass, before the effect has run.
    LaunchedEffect(config) { ReaderLayoutDiagnostics.snapshotConfig(config) }
    // joinToString adds the prefix even when logLines is empty, so the report always gets at least
    // one trailing newline. With logLines a and b, the appended part is a newline, a, a newline,
    // b.
    val report = ReaderLayoutDiagnostics.toShareableText() + ReaderLayoutDiagnostics.logLines.joinToString("\n", prefix = "\n")
    // Full-screen scrim of black at 0.35 alpha. Its click has no ripple and closes the sheet.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss)
    ) {
        // The sheet fills the bottom 70% of the screen. Its empty clickable consumes taps so they
        // never reach the scrim's dismiss handler. bottomPadding is added under the 12dp, so the
        // buttons can sit above an inset the caller supplies.
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(0.7f).align(Alignment.BottomCenter)
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)).background(bg)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 12.dp + bottomPadding)
        ) {
            Text("排版诊断", color = textColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // weight(1f) gives the report only the height left after the title and button row, and
            // verticalScroll scrolls inside that. A long log therefore never pushes the buttons
            // off the sheet.
            Text(
                report,
                modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(vertical = 8.dp),
                color = textColor.copy(alpha = 0.85f), fontSize = 11.sp, fontFamily = FontFamily.Monospace
            )
            Row {
                // Copies the whole report as plain text under the clip label reader_diag, then
                // confirms with a short toast.
                TextButton(onClick = {
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("reader_diag", report))
                    Toast.makeText(context, "已复制诊断信息", Toast.LENGTH_SHORT).show()
                }) { Text("复制") }
                TextButton(onClick = { shareReaderSelection(context, report) }) { Text("分享") }
                // Closes through the same onDismiss as a backdrop tap.
                TextButton(onClick = onDismiss) { Text("关闭") }
            }
        }
    }
}
