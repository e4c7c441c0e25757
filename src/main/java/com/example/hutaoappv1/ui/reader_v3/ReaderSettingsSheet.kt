/*
 * A bottom settings sheet for the reader with three tabs: typography and reading mode, themes with
 * text palettes, custom backgrounds and fonts, and reading preferences. Each control mutates the
 * shared ReaderConfig in place and then calls one save lambda that writes the whole config through
 * ReaderConfigStore. Palettes, backgrounds and fonts come from their own stores and managers,
 * whose lists are fetched when those sections first compose, and background and font actions run
 * in coroutines tied to their composables. Small private helpers build the switch rows and
 * selectable chips used across the tabs.
 */
package com.example.hutaoappv1.ui.reader_v3

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.data.model.PageAnimType
import com.example.hutaoappv1.data.model.ReaderConfig
import com.example.hutaoappv1.data.model.ReaderConfigStore
import com.example.hutaoappv1.data.model.ReaderDebugAlign
import com.example.hutaoappv1.data.model.ReaderTheme
import com.example.hutaoappv1.data.model.ReadingMode
import kotlinx.coroutines.launch

/**
 * The reader settings (排版 / 主题 / 偏好): typography, themes, text colour palettes, reading
 * backgrounds, fonts and the reading preferences. Every change is saved through ReaderConfigStore.
 */
@Composable
fun ReaderSettingsSheet(viewModel: ReaderViewModel, onDismiss: () -> Unit) {
    // config is read from the view model and edited directly by every section; dark is true only
    // for the NIGHT theme and sets the sheet's own background and text colours, and sub is the
    // text colour at 55% alpha for secondary labels.
    val config = viewModel.config
    val dark = config.theme == ReaderTheme.NIGHT
    val bg = if (dark) Color(0xFF1C1C1E) else Color.White
    val textColor = if (dark) Color(0xFFF2F2F7) else Color(0xFF111111)
    val sub = textColor.copy(alpha = 0.55f)
    var tab by remember { mutableStateOf(SettingsTab.Layout) }
    // One shared save lambda writes the whole config, so every control persists all fields, not
    // just the one it changed.
    val save = { ReaderConfigStore.save(config) }

    // The full-screen scrim dismisses the sheet on tap; the sheet column inside it has an empty
    // click handler, so taps on the sheet are consumed there and do not reach the scrim.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss)
    ) {
        // The sheet takes 62% of the screen height at the bottom, with only its top corners
        // rounded.
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(0.62f).align(Alignment.BottomCenter)
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)).background(bg)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
        ) {
            // The selected index is tab.ordinal and the tabs are emitted in entries order, so the
            // index and the highlighted tab stay aligned whatever the enum's order.
            TabRow(selectedTabIndex = tab.ordinal, containerColor = bg, contentColor = textColor) {
                SettingsTab.entries.forEach { t ->
                    Tab(selected = tab == t, onClick = { tab = t }, text = { Text(t.title) },
                        icon = { Icon(t.icon, contentDescription = null) })
                }
            }
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item { Spacer(Modifier.height(4.dp)) }
                // Only the current tab's items are added to the list; the Theme tab adds several
                // items, ending with one row per font, each given the whole list and its index.
                when (tab) {
                    SettingsTab.Layout -> item { LayoutSettings(config, textColor, sub, save) }
                    SettingsTab.Theme -> {
                        item { ThemeSettings(config, textColor, sub, save) }
                        item { PaletteSettings(config, textColor, sub, save) }
                        item { BackgroundSettings(config, textColor, sub, save) }
                        item { Text("字体", color = textColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
                        item { FontListLoader(sub) }
                        items(FontManager.fontList.size) { i -> FontListItem(FontManager.fontList, i, config, textColor, sub) }
                    }
                    SettingsTab.Preference -> item { PreferenceSettings(config, textColor, sub, save) }
                }
                item { Spacer(Modifier.height(16.dp)) }
            }
        }
    }
}

/**
 * Each stepper gets a label, the current value text and two flags from comparing the value with
 * its bounds: font size 12–36 in steps of 1, line height 1.0–3.0 by 0.1, paragraph spacing 0–4 by
 * 0.5, letter spacing 0–6 by 0.5 and margin 4–48 by 2.
 */
@Composable
internal fun LayoutSettings(config: ReaderConfig, textColor: Color, sub: Color, save: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        ReaderTypographyStepper("字号", "${config.fontSize.toInt()}", config.fontSize > 12f, config.fontSize < 36f, textColor, sub, textColor,
            onDecrease = { config.fontSize -= 1f; save() }, onIncrease = { config.fontSize += 1f; save() })
        // Line height is also clamped inside the lambdas: 2.95 + 0.1 gives 3.05, which is stored
        // as 3.0, and "%.1f" shows it as "3.0".
        ReaderTypographyStepper("行距", "%.1f".format(config.lineHeightMultiplier), config.lineHeightMultiplier > 1.0f, config.lineHeightMultiplier < 3.0f, textColor, sub, textColor,
            onDecrease = { config.lineHeightMultiplier = (config.lineHeightMultiplier - 0.1f).coerceAtLeast(1.0f); save() },
            onIncrease = { config.lineHeightMultiplier = (config.lineHeightMultiplier + 0.1f).coerceAtMost(3.0f); save() })
        ReaderTypographyStepper("段距", "%.1f".format(config.paragraphSpacing), config.paragraphSpacing > 0f, config.paragraphSpacing < 4f, textColor, sub, textColor,
            onDecrease = { config.paragraphSpacing = (config.paragraphSpacing - 0.5f).coerceAtLeast(0f); save() },
            onIncrease = { config.paragraphSpacing = (config.paragraphSpacing + 0.5f).coerceAtMost(4f); save() })
        ReaderTypographyStepper("字距", "%.1f".format(config.letterSpacing), config.letterSpacing > 0f, config.letterSpacing < 6f, textColor, sub, textColor,
            onDecrease = { config.letterSpacing = (config.letterSpacing - 0.5f).coerceAtLeast(0f); save() },
            onIncrease = { config.letterSpacing = (config.letterSpacing + 0.5f).coerceAtMost(6f); save() })
        ReaderTypographyStepper("边距", "${config.horizontalPadding.toInt()}", config.horizontalPadding > 4f, config.horizontalPadding < 48f, textColor, sub, textColor,
            onDecrease = { config.horizontalPadding -= 2f; save() }, onIncrease = { config.horizontalPadding += 2f; save() })
        SwitchRow("首行缩进", config.firstLineIndentEnabled, textColor) { config.firstLineIndentEnabled = it; save() }
        Text("阅读模式", color = sub, fontSize = 13.sp)
        ReadingModeSegmentedControl(config.readingMode, textColor, textColor) { config.readingMode = it; save() }
        // The page-animation chips appear only in PAGE reading mode; the when maps every
        // PageAnimType to a label as an expression, so a new enum value fails to compile until it
        // gets one.
        if (config.readingMode == ReadingMode.PAGE) {
            Text("翻页动画", color = sub, fontSize = 13.sp)
            ChipRow(PageAnimType.entries.map { it to when (it) { PageAnimType.COVER -> "覆盖"; PageAnimType.NONE -> "无"; PageAnimType.SIMULATION -> "仿真" } },
                config.pageAnimType, textColor) { config.pageAnimType = it; save() }
        }
    }
}

/**
 * A theme circle counts as selected only when it matches config.theme and useCustomBg is false;
 * choosing one also resets customBgId to -1 and customBgUrl to empty before saving. Each circle
 * shows the first two characters of the theme's label in that theme's text colour.
 */
@Composable
internal fun ThemeSettings(config: ReaderConfig, textColor: Color, sub: Color, save: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("背景主题", color = textColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            ReaderTheme.entries.forEach { t ->
                val selected = config.theme == t && !config.useCustomBg
                Box(
                    Modifier.size(44.dp).clip(CircleShape).background(t.bgColor)
                        .border(if (selected) 2.dp else 1.dp, if (selected) Color(0xFFE74C3C) else sub, CircleShape)
                        .clickable { config.theme = t; config.customBgId = -1; config.customBgUrl = ""; save() },
                    contentAlignment = Alignment.Center
                ) { Text(t.label.take(2), color = t.textColor, fontSize = 11.sp) }
            }
        }
    }
}

/**
 * Saves, shares, lists and imports text colour palettes; code holds the share-code field's text
 * across recompositions.
 */
@Composable
private fun PaletteSettings(config: ReaderConfig, textColor: Color, sub: Color, save: () -> Unit) {
    val context = LocalContext.current
    var code by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("文字配色", color = textColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // savePalette is given a default name derived from the current style; the toast shows
            // only when it returns a palette, and a null result passes silently.
            TextButton(onClick = {
                TextColorPaletteStore.savePalette(defaultName(config.textColorStyle), config.textColorStyle)
                    ?.let { Toast.makeText(context, "已保存「${it.name}」", Toast.LENGTH_SHORT).show() }
            }) { Text("保存当前配色", color = textColor) }
            // The share code for the current style goes to the system clipboard as plain text
            // under the label "palette".
            TextButton(onClick = {
                (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("palette", textColorShareCode(config.textColorStyle)))
                Toast.makeText(context, "已复制配色码", Toast.LENGTH_SHORT).show()
            }) { Text("复制配色码", color = textColor) }
        }
        TextColorPaletteStore.palettes.forEach { p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Tapping a palette's name applies its style and saves; delete only calls the
                // store and leaves the current config unchanged.
                Text(p.name, color = textColor, fontSize = 14.sp, modifier = Modifier.weight(1f).clickable { config.textColorStyle = p.style; save() })
                TextButton(onClick = { TextColorPaletteStore.deletePalette(p.id) }) { Text("删除", color = sub) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(code, { code = it }, modifier = Modifier.weight(1f), singleLine = true, label = { Text("配色码") })
            // parseTextColorShareCode also receives the current style; a null result shows an
            // error toast and changes nothing, while a parsed style is applied, saved and the
            // field cleared.
            TextButton(onClick = {
                val parsed = parseTextColorShareCode(code, config.textColorStyle)
                if (parsed == null) Toast.makeText(context, "配色码无效", Toast.LENGTH_SHORT).show()
                else { config.textColorStyle = parsed; save(); code = "" }
            }) { Text("应用", color = textColor) }
        }
    }
}

/**
 * Lists, uploads, selects, recolours and deletes custom reading backgrounds; isUploading drives
 * the spinner together with the manager's own syncing flag, and the list is fetched once when the
 * section first composes.
 */
@Composable
private fun BackgroundSettings(config: ReaderConfig, textColor: Color, sub: Color, save: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isUploading = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { ReadingBgManager.fetchBgList() }
    // The picker asks for any image type; a null uri, as when the picker is closed without a
    // choice, starts nothing, otherwise the upload runs in this composable's scope.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { uploadPickedBg(isUploading, context, uri) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("自定义背景", color = textColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            if (isUploading.value || ReadingBgManager.isSyncing.value) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            TextButton(onClick = { picker.launch("image/*") }) { Text("上传", color = textColor) }
        }
        if (ReadingBgManager.bgList.isEmpty()) Text("暂无自定义背景", color = sub, fontSize = 13.sp)
        ReadingBgManager.bgList.forEach { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The entry whose bgId equals customBgId is marked as in use. Tapping one
                // downloads it first and only afterwards copies its id, URL, colour mode, blur and
                // opacity into the config and saves, all within one coroutine.
                Text(item.bgName + if (config.customBgId == item.bgId) "（使用中）" else "", color = textColor, fontSize = 14.sp,
                    modifier = Modifier.weight(1f).clickable {
                        scope.launch {
                            downloadCustomBg(item)
                            config.customBgId = item.bgId
                            config.customBgUrl = item.bgUrl
                            config.customBgColorMode = item.config.colorMode
                            config.customBgBlur = item.config.blur
                            config.customBgOpacity = item.config.opacity
                            save()
                        }
                    })
                if (config.customBgId == item.bgId) {
                    // The colour switch appears only on the active background: it flips the item's
                    // colour mode between black and white, keeps blur and opacity, saves the
                    // config at once, then passes the new BgConfig to updateCustomBg in a
                    // coroutine.
                    TextButton(onClick = {
                        val next = BgConfig(if (item.config.colorMode == "black") "white" else "black", item.config.blur, item.config.opacity)
                        config.customBgColorMode = next.colorMode
                        save()
                        scope.launch { updateCustomBg(config, next) }
                    }) { Text("换字色", color = sub) }
                }
                // save runs after deleteCustomBg returns, in the same coroutine, so the config is
                // written only once the deletion call has completed.
                TextButton(onClick = { scope.launch { deleteCustomBg(item, config); save() } }) { Text("删除", color = sub) }
            }
        }
    }
}

/**
 * Starts a font list fetch once on first composition and shows a hint while the manager reports it
 * is syncing.
 */
@Composable
private fun FontListLoader(sub: Color) {
    LaunchedEffect(Unit) { FontManager.fetchFontList() }
    if (FontManager.isSyncing.value) Text("正在同步字体…", color = sub, fontSize = 12.sp)
}

/**
 * Adapts one font list entry to AllFontsItemContent with the sheet's colours: a 5%-alpha card and
 * a fixed accent with white text on it, plus a coroutine scope and context for its actions.
 */
@Composable
private fun LazyItemScope.FontListItem(fonts: List<FontItem>, index: Int, config: ReaderConfig, textColor: Color, sub: Color) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    AllFontsItemContent(fonts, index, config, textColor.copy(alpha = 0.05f), textColor, sub, Color(0xFFE74C3C), Color.White, scope, context)
}

/** One font of the font list: its name in its preview face, and select / download / delete. */
@Composable
internal fun FontRow(
    font: FontItem,
    previewFontFamily: FontFamily?,
    isSelected: Boolean,
    state: FontDownloadState,
    progress: Float,
    cardBg: Color,
    textColor: Color,
    subTextColor: Color,
    accent: Color,
    accentText: Color,
    onSelect: () -> Unit,
    onDownload: () -> Unit,
    onDelete: () -> Unit
) {
    // The whole row selects the font only once it is downloaded; the trailing action is chosen in
    // order: in use, download percentage, use and delete, otherwise a download button.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(cardBg)
            .clickable(enabled = state == FontDownloadState.DOWNLOADED, onClick = onSelect)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(font.name, color = if (isSelected) accent else textColor, fontSize = 16.sp, fontFamily = previewFontFamily, modifier = Modifier.weight(1f))
        when {
            isSelected -> Text("使用中", color = accent, fontSize = 12.sp)
            // progress is a 0–1 fraction truncated to a whole percent, so 0.456 shows as 45%.
            state == FontDownloadState.DOWNLOADING -> Text("${(progress * 100).toInt()}%", color = subTextColor, fontSize = 12.sp)
            state == FontDownloadState.DOWNLOADED -> {
                Text("使用", color = textColor, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onSelect).padding(6.dp))
                // The font with id "system_default" never offers delete.
                if (font.id != "system_default") Text("删除", color = subTextColor, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onDelete).padding(6.dp))
            }
            else -> Text("下载", color = accentText, fontSize = 12.sp,
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(accent).clickable(onClick = onDownload).padding(horizontal = 10.dp, vertical = 4.dp))
        }
    }
}

/**
 * Each switch writes one preference flag and saves; the alignment chips use the raw enum names as
 * labels, and the last button restores defaults through resetToDefault before saving.
 */
@Composable
private fun PreferenceSettings(config: ReaderConfig, textColor: Color, sub: Color, save: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        SwitchRow("显示阅读信息（时间、电量、进度）", config.showReadingInfo, textColor) { config.showReadingInfo = it; save() }
        SwitchRow("音量键翻页", config.volumeKeyPaging, textColor) { config.volumeKeyPaging = it; save() }
        SwitchRow("自动隐藏状态栏", config.autoHideSystemStatusBar, textColor) { config.autoHideSystemStatusBar = it; save() }
        SwitchRow("显示段评图标", config.showDpIcon, textColor) { config.showDpIcon = it; save() }
        SwitchRow("章末操作", config.showChapterEndActions, textColor) { config.showChapterEndActions = it; save() }
        SwitchRow("章末评分", config.showArticleRating, textColor) { config.showArticleRating = it; save() }
        SwitchRow("章末评论预览", config.showEndCommentPreview, textColor) { config.showEndCommentPreview = it; save() }
        Text("高级：对齐方式", color = sub, fontSize = 13.sp)
        ChipRow(ReaderDebugAlign.entries.map { it to it.name }, config.debugAlignMode, textColor) { config.debugAlignMode = it; save() }
        SwitchRow("隐藏滚动指示器", config.debugHideScrollIndicator, textColor) { config.debugHideScrollIndicator = it; save() }
        SwitchRow("关闭字格对齐", config.debugDisablePageGridAlign, textColor) { config.debugDisablePageGridAlign = it; save() }
        TextButton(onClick = { config.resetToDefault(); save() }) { Text("恢复默认", color = textColor) }
    }
}

/**
 * A label takes the spare width with a switch at the end; the switch only reports the new value,
 * and since checked is read from the caller, the row changes only once the caller stores that
 * value.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, textColor: Color, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = textColor, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Chips for a set of options: the one equal to selected gets a filled accent background and white
 * text, the others a faint tint of textColor, and each tap passes its value to onSelect.
 */
@Composable
private fun <T> ChipRow(options: List<Pair<T, String>>, selected: T, textColor: Color, onSelect: (T) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (value, label) ->
            val on = value == selected
            Text(label, color = if (on) Color.White else textColor, fontSize = 12.sp,
                modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(if (on) Color(0xFFE74C3C) else textColor.copy(alpha = 0.08f))
                    .clickable { onSelect(value) }.padding(horizontal = 12.dp, vertical = 6.dp))
        }
    }
}
