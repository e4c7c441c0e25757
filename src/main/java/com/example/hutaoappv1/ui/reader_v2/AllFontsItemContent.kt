/*
 * Renders one row of a lazy font list. It finds the font at the given index, works out its
 * download state, progress and whether it is the active font, then passes these to FontRow with
 * three callbacks. Selecting, downloading and deleting each write config.fontId and call
 * FontManager, so the config and FontManager's selection change together.
 */
package com.example.hutaoappv1.ui.reader_v2

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import com.example.hutaoappv1.data.model.ReaderConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AllFontsItemContent(
    private val items: List<FontItem>,
    private val config: ReaderConfig,
    private val cardBg: Color,
    private val textColor: Color,
    private val subTextColor: Color,
    private val accent: Color,
    private val accentText: Color,
    private val coroutineScope: CoroutineScope,
    private val context: Context
) {
    /**
     * p2 indexes into items, so it must be within items' bounds.
     */
    @Composable
    operator fun invoke(
        p1: LazyItemScope,
        p2: Int
    ) {
        val fontItem = items[p2]
        // "system_default" always counts as downloaded. Any other id missing from downloadStates
        // counts as NOT_DOWNLOADED.
        val state = if (fontItem.id == "system_default") FontDownloadState.DOWNLOADED else (FontManager.downloadStates[fontItem.id] ?: FontDownloadState.NOT_DOWNLOADED)
        val progress = FontManager.downloadProgress[fontItem.id] ?: 0f
        val isActive = config.fontId == fontItem.id
        // The system default font has no preview family to load
        val previewFamily: FontFamily? = remember(fontItem.id, fontItem.previewBase64) { if (fontItem.id == "system_default") null else FontManager.getPreviewFontFamily(fontItem.id) }

        // onDownload selects the font only when downloadFont returns true. onDelete resets to
        // "system_default" only if the deleted font was the active one.
        FontRow(font = fontItem, previewFamily = previewFamily, isActive = isActive, state = state, progress = progress, cardBg = cardBg, textColor = textColor, subTextColor = subTextColor, accent = accent, accentText = accentText,
            onSelect = { config.fontId = fontItem.id; FontManager.selectFont(fontItem.id) },
            onDownload = { coroutineScope.launch { if (FontManager.downloadFont(fontItem.id)) { config.fontId = fontItem.id; FontManager.selectFont(fontItem.id) } } },
            onDelete = { FontManager.deleteFont(fontItem.id); if (config.fontId == fontItem.id) config.fontId = "system_default"; Toast.makeText(context, "已删除 ${fontItem.name}", Toast.LENGTH_SHORT).show() })
    }
}
