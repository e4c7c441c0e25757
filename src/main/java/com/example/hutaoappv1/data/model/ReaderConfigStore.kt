/*
 * Persists a ReaderConfig to private SharedPreferences and copies stored values back onto an
 * existing config instance. init must run before load or save; until it does, both return without
 * doing anything. save writes every field in one editor batch, and load reads them back, treating
 * the presence of the fontSize key as the sign that a save has happened. Enums are stored by name
 * and fall back to a fixed constant when a stored name no longer matches. The two debug padding
 * values are clamped to -20..20 on both write and read.
 */
package com.example.hutaoappv1.data.model

import android.content.Context
import android.content.SharedPreferences

object ReaderConfigStore {
    private const val PREF_NAME = "reader_config"

    /**
     * Set only by init; load and save check isInitialized, so calls made before init are silent
     * no-ops rather than throwing.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // Taking the application context keeps the store from holding on to whatever activity or
        // other context was passed in.
        prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun load(config: ReaderConfig) {
        if (!::prefs.isInitialized) return
        // Every save writes fontSize, so its absence means nothing has been saved yet; the config
        // then keeps all of its in-memory values, including the enum and text colour fields below.
        if (!prefs.contains("fontSize")) return

        // These literal defaults apply only when fontSize exists but another key is missing, and
        // they replace the config's current value rather than keeping it.
        config.fontSize = prefs.getFloat("fontSize", 18f)
        config.fontId = prefs.getString("fontId", "system_default") ?: "system_default"
        config.lineHeightMultiplier = prefs.getFloat("lineHeightMultiplier", 1.5f)
        config.paragraphSpacing = prefs.getFloat("paragraphSpacing", 2f)
        config.letterSpacing = prefs.getFloat("letterSpacing", 2f)
        config.horizontalPadding = prefs.getFloat("horizontalPadding", 20f)
        config.firstLineIndentEnabled = prefs.getBoolean("firstLineIndentEnabled", true)
        config.firstLineIndentCount = prefs.getInt("firstLineIndentCount", 1)
        config.showReadingInfo = prefs.getBoolean("showReadingInfo", true)
        config.autoHideSystemStatusBar = prefs.getBoolean("autoHideSystemStatusBar", true)
        config.volumeKeyPaging = prefs.getBoolean("volumeKeyPaging", false)
        config.brightness = prefs.getFloat("brightness", -1f)
        config.showDpIcon = prefs.getBoolean("showDpIcon", true)
        config.showChapterEndActions = prefs.getBoolean("showChapterEndActions", true)
        config.showArticleRating = prefs.getBoolean("showArticleRating", true)
        config.showEndCommentPreview = prefs.getBoolean("showEndCommentPreview", true)

        // If the key is missing, the config's current theme is kept. An unknown stored name, such
        // as a renamed constant, makes valueOf throw IllegalArgumentException, and runCatching
        // turns that into the fixed fallback.
        prefs.getString("theme", null)?.let { stored ->
            val theme = runCatching { ReaderTheme.valueOf(stored) }.getOrDefault(ReaderTheme.EYE_CARE)
            config.theme = theme
        }

        prefs.getString("lineHeightPreset", null)?.let { stored ->
            val preset = runCatching { LineHeightPreset.valueOf(stored) }.getOrDefault(LineHeightPreset.MEDIUM)
            config.lineHeightPreset = preset
        }

        prefs.getString("underlineStyle", null)?.let { stored ->
            val style = runCatching { UnderlineStyle.valueOf(stored) }.getOrDefault(UnderlineStyle.NONE)
            config.underlineStyle = style
        }

        prefs.getString("readingMode", null)?.let { stored ->
            val mode = runCatching { ReadingMode.valueOf(stored) }.getOrDefault(ReadingMode.SCROLL)
            config.readingMode = mode
        }

        prefs.getString("pageAnimType", null)?.let { stored ->
            val anim = runCatching { PageAnimType.valueOf(stored) }.getOrDefault(PageAnimType.COVER)
            config.pageAnimType = anim
        }

        config.customBgId = prefs.getInt("customBgId", -1)
        config.customBgUrl = prefs.getString("customBgUrl", "") ?: ""
        config.customBgColorMode = prefs.getString("customBgColorMode", "black") ?: "black"
        config.customBgBlur = prefs.getString("customBgBlur", "none") ?: "none"
        config.customBgOpacity = prefs.getFloat("customBgOpacity", 1f)

        prefs.getString("debugAlignMode", null)?.let { stored ->
            config.debugAlignMode = runCatching { ReaderDebugAlign.valueOf(stored) }.getOrDefault(ReaderDebugAlign.DEFAULT)
        }

        config.debugHideScrollIndicator = prefs.getBoolean("debugHideScrollIndicator", false)
        config.debugDisablePageGridAlign = prefs.getBoolean("debugDisablePageGridAlign", false)
        // Clamped on read as well as on write, so an out-of-range stored value such as 35 loads as
        // 20 and -50 loads as -20.
        config.debugExtraLeftPaddingDp = prefs.getFloat("debugExtraLeftPaddingDp", 0f).coerceIn(-20f, 20f)
        config.debugExtraRightPaddingDp = prefs.getFloat("debugExtraRightPaddingDp", 0f).coerceIn(-20f, 20f)
        config.debugShowAlignmentGuides = prefs.getBoolean("debugShowAlignmentGuides", false)
        config.debugVerboseLogEnabled = prefs.getBoolean("debugVerboseLogEnabled", false)

        // Unlike the enums above, a missing text colour mode or direction does not keep the
        // config's current value. It resets to FOLLOW_BACKGROUND or VERTICAL.
        val textColorModeRaw = prefs.getString("textColorMode", null)
        val gradientDirRaw = prefs.getString("textGradientDirection", null)

        val mode = textColorModeRaw?.let {
            runCatching { TextColorMode.valueOf(it) }.getOrDefault(TextColorMode.FOLLOW_BACKGROUND)
        } ?: TextColorMode.FOLLOW_BACKGROUND

        val direction = gradientDirRaw?.let {
            runCatching { TextGradientDirection.valueOf(it) }.getOrDefault(TextGradientDirection.VERTICAL)
        } ?: TextGradientDirection.VERTICAL

        // The whole style object is replaced at once. Each hex string uses the config's current
        // hex as both the default and the null fallback, so a missing entry keeps the colour the
        // config already had.
        config.textColorStyle = ReaderTextColorStyle(
            mode = mode,
            solidHex = prefs.getString("textSolidHex", config.textColorStyle.solidHex) ?: config.textColorStyle.solidHex,
            gradientStartHex = prefs.getString("textGradientStartHex", config.textColorStyle.gradientStartHex)
                ?: config.textColorStyle.gradientStartHex,
            gradientEndHex = prefs.getString("textGradientEndHex", config.textColorStyle.gradientEndHex)
                ?: config.textColorStyle.gradientEndHex,
            gradientDirection = direction,
        )
    }

    /**
     * Writes every field on each call, including fontSize, which load relies on as its saved
     * marker. apply updates the in-memory preferences at once and writes to disk in the
     * background, so a load right after a save sees the new values.
     */
    fun save(config: ReaderConfig) {
        if (!::prefs.isInitialized) return

        prefs.edit()
            .putFloat("fontSize", config.fontSize)
            .putString("fontId", config.fontId)
            .putFloat("lineHeightMultiplier", config.lineHeightMultiplier)
            .putFloat("paragraphSpacing", config.paragraphSpacing)
            .putFloat("letterSpacing", config.letterSpacing)
            .putFloat("horizontalPadding", config.horizontalPadding)
            .putBoolean("firstLineIndentEnabled", config.firstLineIndentEnabled)
            .putInt("firstLineIndentCount", config.firstLineIndentCount)
            .putBoolean("showReadingInfo", config.showReadingInfo)
            .putBoolean("autoHideSystemStatusBar", config.autoHideSystemStatusBar)
            .putBoolean("volumeKeyPaging", config.volumeKeyPaging)
            .putFloat("brightness", config.brightness)
            .putBoolean("showDpIcon", config.showDpIcon)
            .putBoolean("showChapterEndActions", config.showChapterEndActions)
            .putBoolean("showArticleRating", config.showArticleRating)
            .putBoolean("showEndCommentPreview", config.showEndCommentPreview)
            .putString("theme", config.theme.name)
            .putString("lineHeightPreset", config.lineHeightPreset.name)
            .putString("underlineStyle", config.underlineStyle.name)
            .putString("readingMode", config.readingMode.name)
            .putString("pageAnimType", config.pageAnimType.name)
            .putInt("customBgId", config.customBgId)
            .putString("customBgUrl", config.customBgUrl)
            .putString("customBgColorMode", config.customBgColorMode)
            .putString("customBgBlur", config.customBgBlur)
            .putFloat("customBgOpacity", config.customBgOpacity)
            .putString("debugAlignMode", config.debugAlignMode.name)
            .putBoolean("debugHideScrollIndicator", config.debugHideScrollIndicator)
            .putBoolean("debugDisablePageGridAlign", config.debugDisablePageGridAlign)
            .putFloat("debugExtraLeftPaddingDp", config.debugExtraLeftPaddingDp.coerceIn(-20f, 20f))
            .putFloat("debugExtraRightPaddingDp", config.debugExtraRightPaddingDp.coerceIn(-20f, 20f))
            .putBoolean("debugShowAlignmentGuides", config.debugShowAlignmentGuides)
            .putBoolean("debugVerboseLogEnabled", config.debugVerboseLogEnabled)
            .putString("textColorMode", config.textColorStyle.mode.name)
            .putString("textSolidHex", config.textColorStyle.solidHex)
            .putString("textGradientStartHex", config.textColorStyle.gradientStartHex)
            .putString("textGradientEndHex", config.textColorStyle.gradientEndHex)
            .putString("textGradientDirection", config.textColorStyle.gradientDirection.name)
            .apply()
    }
}
