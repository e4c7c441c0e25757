/*
 * Holds the reader's display settings as Compose snapshot state, so UI that reads a field
 * recomposes when it changes. It also derives the sp/dp sizes and colors the reader draws with
 * from those raw values. A custom background image, when set, overrides the theme's colors.
 * resetToDefault writes back the same values the fields are declared with. A top-level helper
 * turns hex strings into colors, using a caller-given fallback when the input is bad.
 */
package com.example.hutaoappv1.data.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.ui.reader.FontManager

class ReaderConfig {
    var fontSize by mutableFloatStateOf(18f)
    var fontId by mutableStateOf("system_default")
    var lineHeightPreset by mutableStateOf(LineHeightPreset.MEDIUM)
    var lineHeightMultiplier by mutableFloatStateOf(1.5f)
    var paragraphSpacing by mutableFloatStateOf(2.0f)
    var letterSpacing by mutableFloatStateOf(2.0f)
    var horizontalPadding by mutableFloatStateOf(20f)
    var theme by mutableStateOf(ReaderTheme.EYE_CARE)
    var firstLineIndentEnabled by mutableStateOf(true)
    var firstLineIndentCount by mutableIntStateOf(1)
    var underlineStyle by mutableStateOf(UnderlineStyle.NONE)
    var showReadingInfo by mutableStateOf(true)
    var autoHideSystemStatusBar by mutableStateOf(true)
    var volumeKeyPaging by mutableStateOf(false)
    var readingMode by mutableStateOf(ReadingMode.SCROLL)
    var pageAnimType by mutableStateOf(PageAnimType.COVER)
    var brightness by mutableFloatStateOf(-1f)
    var showDpIcon by mutableStateOf(true)
    var showChapterEndActions by mutableStateOf(true)
    var showArticleRating by mutableStateOf(true)
    var showEndCommentPreview by mutableStateOf(true)

    var textColorStyle by mutableStateOf(ReaderTextColorStyle())

    var debugAlignMode by mutableStateOf(ReaderDebugAlign.DEFAULT)
    var debugHideScrollIndicator by mutableStateOf(false)
    var debugDisablePageGridAlign by mutableStateOf(false)
    var debugExtraLeftPaddingDp by mutableFloatStateOf(0f)
    var debugExtraRightPaddingDp by mutableFloatStateOf(0f)
    var debugShowAlignmentGuides by mutableStateOf(false)
    var debugVerboseLogEnabled by mutableStateOf(false)

    /**
     * The default of -1 fails the greater-than-zero test in useCustomBg, so no custom background
     * is active at start.
     */
    var customBgId by mutableIntStateOf(-1)
    var customBgUrl by mutableStateOf("")
    var customBgColorMode by mutableStateOf("black")
    var customBgBlur by mutableStateOf("none")
    var customBgOpacity by mutableFloatStateOf(1.0f)

    /**
     * Both conditions must hold: an id without a URL, or a URL with an id of 0 or less, falls back
     * to the theme colors.
     */
    val useCustomBg: Boolean
        get() = customBgId > 0 && customBgUrl.isNotBlank()

    // Reader v3 downloads its fonts apart (reader_fonts_v3/), so under it the font comes from its own manager
    val fontFamily: FontFamily
        get() = if (ReaderVersionStore.version.value == ReaderVersion.V3) com.example.hutaoappv1.ui.reader_v3.FontManager.getFontFamily(fontId)
            else FontManager.getFontFamily(fontId)

    val fontSizeSp: TextUnit
        get() = fontSize.sp

    /**
     * Line height scales with font size. With the defaults, 18 × 1.5 gives 27sp.
     */
    val lineHeightSp: TextUnit
        get() = (fontSize * lineHeightMultiplier).sp

    /**
     * Paragraph spacing is a multiple of font size. With the defaults, 18 × 2.0 gives 36dp. This
     * value is not clamped, unlike the sp version below.
     */
    val paragraphSpacingDp: Dp
        get() = (fontSize * paragraphSpacing).dp

    /**
     * Clamped to at least 0.01, so a zero or negative multiplier gives 0.01sp rather than zero or
     * a negative size.
     */
    val paragraphSpacingSp: TextUnit
        get() = (fontSize * paragraphSpacing).let { if (it < 0.01f) 0.01f else it }.sp

    val letterSpacingSp: TextUnit
        get() = letterSpacing.sp

    val horizontalPaddingDp: Dp
        get() = horizontalPadding.dp

    val backgroundColor: Color
        /** 使用自定义底图时为透明 */
        get() = if (useCustomBg) Color.Transparent else theme.bgColor

    /**
     * When a custom background is used, this is the inverse of chromeTextColor. Mode "white" gives
     * near-black, and any other mode string gives white.
     */
    val opaqueBackgroundColor: Color
        get() =
            if (useCustomBg) {
                if (customBgColorMode == "white") Color(0xFF1A1A1A) else Color.White
            } else {
                theme.bgColor
            }

    /**
     * With a custom background, every mode other than "white", including the default "black",
     * gives dark text.
     */
    val chromeTextColor: Color
        get() =
            if (useCustomBg) {
                if (customBgColorMode == "white") Color.White else Color(0xFF1A1A1A)
            } else {
                theme.textColor
            }

    /**
     * Plain alias of chromeTextColor.
     */
    val textColor: Color get() = chromeTextColor

    /**
     * The end page is shown if any one of the three toggles is on.
     */
    val showChapterEndPage: Boolean
        get() = showChapterEndActions || showArticleRating || showEndCommentPreview

    /**
     * Solid and gradient hex strings that fail to parse fall back to chromeTextColor. For
     * gradients, only the start color is used here.
     */
    val articleTextColor: Color
        get() =
            when (textColorStyle.mode) {
                TextColorMode.FOLLOW_BACKGROUND -> chromeTextColor
                TextColorMode.SOLID -> parseReaderHexColor(textColorStyle.solidHex, chromeTextColor)
                TextColorMode.GRADIENT ->
                    parseReaderHexColor(textColorStyle.gradientStartHex, chromeTextColor)
            }

    /**
     * Each value here has to match the field's declared initial value. selectFont is called only
     * on the FontManager imported above. fontFamily still resolves the font through fontId under
     * either reader version.
     */
    fun resetToDefault() {
        fontSize = 18f
        fontId = "system_default"
        FontManager.selectFont("system_default")
        lineHeightPreset = LineHeightPreset.MEDIUM
        lineHeightMultiplier = 1.5f
        paragraphSpacing = 2.0f
        letterSpacing = 2.0f
        horizontalPadding = 20f
        theme = ReaderTheme.EYE_CARE
        firstLineIndentEnabled = true
        firstLineIndentCount = 1
        underlineStyle = UnderlineStyle.NONE
        showReadingInfo = true
        autoHideSystemStatusBar = true
        volumeKeyPaging = false
        readingMode = ReadingMode.SCROLL
        pageAnimType = PageAnimType.COVER
        brightness = -1f
        showDpIcon = true
        showChapterEndActions = true
        showArticleRating = true
        showEndCommentPreview = true
        customBgId = -1
        customBgUrl = ""
        customBgColorMode = "black"
        customBgBlur = "none"
        customBgOpacity = 1.0f
        textColorStyle = ReaderTextColorStyle()
        debugAlignMode = ReaderDebugAlign.DEFAULT
        debugHideScrollIndicator = false
        debugDisablePageGridAlign = false
        debugExtraLeftPaddingDp = 0f
        debugExtraRightPaddingDp = 0f
        debugShowAlignmentGuides = false
        debugVerboseLogEnabled = false
    }
}

/** #RRGGBB 或 #RRGGBBAA */
fun parseReaderHexColor(
    hex: String,
    fallback: Color,
): Color {
    // Trims whitespace and strips one leading '#'.
    val t = hex.trim().removePrefix("#")
    // Text that is not base-16 returns the fallback at once.
    val v = t.toLongOrNull(16) ?: return fallback
    return when (t.length) {
        // Six digits are read as RRGGBB with full alpha. For example, "FF8800" gives red 255,
        // green 136 and blue 0.
        6 -> Color((v shr 16 and 0xFF).toInt(), (v shr 8 and 0xFF).toInt(), (v and 0xFF).toInt())
        // Eight digits put alpha last. For example, "FF880080" gives the same color with alpha
        // 128. Any other length, such as three digits, returns the fallback.
        8 ->
            Color(
                (v shr 24 and 0xFF).toInt(),
                (v shr 16 and 0xFF).toInt(),
                (v shr 8 and 0xFF).toInt(),
                (v and 0xFF).toInt(),
            )
        else -> fallback
    }
}
