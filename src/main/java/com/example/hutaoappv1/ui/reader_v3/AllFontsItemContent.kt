/*
 * Builds one row of a lazy font list. It reads the font's download state and progress from
 * FontManager and loads a preview font family. It then passes select, download and delete
 * callbacks into FontRow. Selecting a font writes it to both the reader config and FontManager.
 */
package com.example.hutaoappv1.ui.reader_v3

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.example.hutaoappv1.data.model.ReaderConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.AllFontsItemContent(
    items: List<FontItem>,
    index: Int,
    config: ReaderConfig,
    cardBg: Color,
    textColor: Color,
    subTextColor: Color,
    accent: Color,
    accentText: Color,
    coroutineScope: CoroutineScope,
    context: Context
) {
    val font = items[index]
    // The built-in font has the id system_default. It counts as downloaded and gets no preview
    // family.
    val isSystem = font.id == "system_default"
    // The system font is always available; others fall back to "not downloaded" when unknown
    val state = if (isSystem) FontDownloadState.DOWNLOADED else (FontManager.downloadStates[font.id] ?: FontDownloadState.NOT_DOWNLOADED)
    // Missing progress reads as 0f, for example before any download starts.
    val progress = FontManager.downloadProgress[font.id] ?: 0f
    val isSelected = config.fontId == font.id

    // Keyed on the id and the preview data, so the family is rebuilt only when either changes.
    val previewFontFamily = remember(font.id, font.previewBase64) {
        if (isSystem) null else FontManager.getPreviewFontFamily(font.id)
    }

    val onSelect = { config.fontId = font.id; FontManager.selectFont(font.id); Unit }
    // Selects the font only when downloadFont returns true. A failed download leaves the current
    // selection unchanged.
    val onDownload = { coroutineScope.launch { if (FontManager.downloadFont(font.id)) { config.fontId = font.id; FontManager.selectFont(font.id) } }; Unit }
    // Deleting the active font resets the config to system_default. This path does not call
    // FontManager.selectFont.
    val onDelete = { FontManager.deleteFont(font.id); if (config.fontId == font.id) config.fontId = "system_default"; Toast.makeText(context, "已删除 ${font.name}", Toast.LENGTH_SHORT).show(); Unit }
    FontRow(font, previewFontFamily, isSelected, state, progress, cardBg, textColor, subTextColor, accent, accentText, onSelect, onDownload, onDelete)
}
