/*
 * Gathers the reader's screen metrics, paging and scrolling measurements and a copy of the current
 * ReaderConfig into one singleton of Compose state fields, so any composable reading them
 * recomposes when a writer updates a value. Layout code elsewhere assigns the measurement fields
 * directly and calls snapshotConfig. log appends timestamped lines to a bounded observable list
 * and mirrors them to logcat. toShareableText reads every field at call time and builds a
 * plain-text report. No call order is enforced, so fields never written appear in the report at
 * their defaults (0, empty string, false).
 */
package com.example.hutaoappv1.ui.reader_v3

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.hutaoappv1.data.model.ReaderConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 阅读器排版诊断中心。
 *
 * **滚动/翻页** 两种模式的当前排版数据：
 *   1. 写到内存 [compose state]，供 Compose UI 实时展示；
 *   2. 通过 [log] 追加的诊断日志同时打印到 logcat `ReaderDiag`，方便 ADB 抓取 / 终端复制。
 *
 * [toShareableText] 把当前状态拼成可粘贴的纯文本。
 */
object ReaderLayoutDiagnostics {

    // ============================== 静态信息 ==============================
    var screenWidthPx: Int by mutableStateOf(0)
    var screenHeightPx: Int by mutableStateOf(0)
    /**
     * A density of 0 (unset) makes pxToDp print "?" instead of dividing by zero.
     */
    var density: Float by mutableStateOf(0f)
    var fontScale: Float by mutableStateOf(1f)
    var statusBarTopPx: Int by mutableStateOf(0)
    var navBarBottomPx: Int by mutableStateOf(0)
    /**
     * Cutout and gesture insets are in pixels. The report only prints them and does not use them
     * in any derived value.
     */
    var displayCutoutLeftPx: Int by mutableStateOf(0)
    var displayCutoutRightPx: Int by mutableStateOf(0)
    var systemGestureLeftPx: Int by mutableStateOf(0)
    var systemGestureRightPx: Int by mutableStateOf(0)

    // ============================== 翻页模式排版数据 ==============================
    // 容器/网格
    var pageContentWidthPx: Int by mutableStateOf(0)
    /**
     * pageContentWidthPx and pageRenderedTextWidthPx both gate rightInferredPagePx: if either is 0
     * or negative, the inferred right margin is reported as 0.
     */
    var pageContentHeightPx: Int by mutableStateOf(0)
    var pageGridTextWidthPx: Int by mutableStateOf(0)

    // 单栏实际渲染的文本宽度
    var pageRenderedTextWidthPx: Int by mutableStateOf(0)

    // 文本排版结果
    var pageLayoutResultWidthPx: Int by mutableStateOf(0)
    var pageMaxLineRightPx: Float by mutableStateOf(0f)
    var pageFirstLineLeftPx: Float by mutableStateOf(0f)
    /**
     * Printed as the left margin and subtracted when inferring the right margin.
     */
    var pageColumnWindowLeftPx: Float by mutableStateOf(0f)

    // ============================== 滚动模式排版数据 ==============================
    var scrollItemWidthPx: Int by mutableStateOf(0)
    /**
     * The report subtracts scrollFirstParagraphMaxLineRightPx from this width to show how much of
     * the first paragraph's right side is left unfilled.
     */
    var scrollFirstParagraphWidthPx: Int by mutableStateOf(0)
    var scrollFirstParagraphMaxLineRightPx: Float by mutableStateOf(0f)
    var scrollIndicatorVisible: Boolean by mutableStateOf(false)

    // ============================== 配置快照 ==============================
    var snapshotHorizontalPaddingDp: Float by mutableStateOf(0f)
    var snapshotLetterSpacingSp: Float by mutableStateOf(0f)
    var snapshotFontSizeSp: Float by mutableStateOf(0f)
    var snapshotLineHeightMul: Float by mutableStateOf(0f)
    /**
     * Holds the enum constant name, so it stays empty until snapshotConfig has run once.
     */
    var snapshotReadingMode: String by mutableStateOf("")
    var snapshotAlignMode: String by mutableStateOf("")
    var snapshotDebugLeftDp: Float by mutableStateOf(0f)
    var snapshotDebugRightDp: Float by mutableStateOf(0f)
    var snapshotHideScrollBar: Boolean by mutableStateOf(false)
    var snapshotDisablePageGrid: Boolean by mutableStateOf(false)

    /** 生效的 letterSpacing (sp) 快照，目前记录的是配置值。 */
    var snapshotEffectiveLetterSpacingSp: Float by mutableStateOf(0f)

    // ============================== 实时日志序列 ==============================
    private const val MAX_LOG_LINES = 200
    /** Compose 可观察日志列表：达到上限时从头部删除最旧的一条 */
    val logLines = mutableStateListOf<String>()
    /**
     * One formatter is shared by log and toShareableText. Its locale is taken once, when the
     * object is first initialised.
     */
    private val timeFmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())

    // ============================== 公共入口 ==============================

    /** 追加一行诊断日志（公共入口，会同时打印到 logcat ） */
    fun log(tag: String, msg: String) {
        val line = "[${timeFmt.format(Date())}] [$tag] $msg"
        // The oldest line is dropped before appending, so the list never grows past 200. At 200
        // lines, one call removes index 0 and adds one line, leaving 200.
        if (logLines.size >= MAX_LOG_LINES) logLines.removeAt(0)
        logLines.add(line)
        Log.d("ReaderDiag", line)
    }

    /** 记录 ReaderConfig 快照 */
    fun snapshotConfig(config: ReaderConfig) {
        // Each call overwrites every snapshot field from the given config. Each assignment is a
        // separate state write.
        snapshotHorizontalPaddingDp = config.horizontalPadding
        snapshotLetterSpacingSp = config.letterSpacing
        snapshotFontSizeSp = config.fontSize
        snapshotLineHeightMul = config.lineHeightMultiplier
        snapshotReadingMode = config.readingMode.name
        snapshotAlignMode = config.debugAlignMode.name
        snapshotDebugLeftDp = config.debugExtraLeftPaddingDp
        snapshotDebugRightDp = config.debugExtraRightPaddingDp
        snapshotHideScrollBar = config.debugHideScrollIndicator
        snapshotDisablePageGrid = config.debugDisablePageGridAlign
        // 生效值直接取配置值
        snapshotEffectiveLetterSpacingSp = config.letterSpacing
    }

    /** 清空日志 */
    fun clearLogs() { logLines.clear() }

    /**
     * 把当前诊断状态拼成 **可粘贴的纯文本**。
     */
    fun toShareableText(): String = buildString {
        // Values are read at the moment of the call, so a field written while the text is being
        // built may show either its old or its new value.
        appendLine("===== Reader 排版诊断 =====")
        appendLine("时间: ${timeFmt.format(Date())}")

        appendLine()
        appendLine("[屏幕/系统]")
        appendLine("  screenSize     : ${screenWidthPx}x${screenHeightPx} px")
        appendLine("  density        : $density (fontScale=$fontScale)")
        appendLine("  statusBar.top  : $statusBarTopPx px")
        appendLine("  navBar.bottom  : $navBarBottomPx px")
        appendLine("  cutout L/R     : $displayCutoutLeftPx / $displayCutoutRightPx px  ← 非 0 即横向被刘海/挖孔占用")
        appendLine("  gesture L/R    : $systemGestureLeftPx / $systemGestureRightPx px  ← 非 0 即左右有手势保留区")

        appendLine()
        appendLine("[配置]")
        appendLine("  readingMode             : $snapshotReadingMode")
        appendLine("  horizontalPadding       : $snapshotHorizontalPaddingDp dp")
        appendLine("  fontSize                : $snapshotFontSizeSp sp")
        appendLine("  lineHeight x            : $snapshotLineHeightMul")
        appendLine("  letterSpacing(配置)     : $snapshotLetterSpacingSp sp")
        appendLine("  letterSpacing(生效)     : $snapshotEffectiveLetterSpacingSp sp  ← Justify 模式下强制为 0，否则等同配置")
        appendLine("  debugAlignMode          : $snapshotAlignMode")
        appendLine("  debugExtraLeftPadding   : $snapshotDebugLeftDp dp")
        appendLine("  debugExtraRightPadding  : $snapshotDebugRightDp dp")
        appendLine("  debugHideScrollIndicator: $snapshotHideScrollBar")
        appendLine("  debugDisablePageGrid    : $snapshotDisablePageGrid")

        appendLine()
        appendLine("[翻页模式实测]")
        appendLine("  contentBox            : ${pageContentWidthPx}x${pageContentHeightPx} px")
        appendLine("  gridTextWidth         : ${pageGridTextWidthPx} px (${pxToDp(pageGridTextWidthPx, density)} dp)")
        appendLine("  renderedColumnWidth   : ${pageRenderedTextWidthPx} px (${pxToDp(pageRenderedTextWidthPx, density)} dp)")
        appendLine("  layoutResult.width    : ${pageLayoutResultWidthPx} px")
        // String.format uses the default locale, so the decimal separator may be a comma on some
        // devices.
        appendLine("  maxLineRight          : ${"%.2f".format(pageMaxLineRightPx)} px  ← 应≈renderedColumnWidth")
        appendLine("  firstLineLeft         : ${"%.2f".format(pageFirstLineLeftPx)} px  ← 应≈0")
        appendLine("  columnWindowLeft      : ${"%.2f".format(pageColumnWindowLeftPx)} px  <- 左侧边距=该值")
        appendLine("  rightInferredPx       : ${"%.2f".format(rightInferredPagePx())} px  <- 右侧推算边距")

        appendLine()
        appendLine("[滚动模式实测]")
        appendLine("  itemWidth             : ${scrollItemWidthPx} px (${pxToDp(scrollItemWidthPx, density)} dp)")
        appendLine("  paragraph[0].width    : ${scrollFirstParagraphWidthPx} px")
        appendLine("  paragraph[0].maxLineR : ${"%.2f".format(scrollFirstParagraphMaxLineRightPx)} px")
        // Example: a paragraph width of 1000 and a max line right of 987.5 print 12.50 px.
        appendLine("  右侧未填充宽度        : ${"%.2f".format(scrollFirstParagraphWidthPx - scrollFirstParagraphMaxLineRightPx)} px ← Justify 没拉满则 >0")
        appendLine("  scrollbar visible     : $scrollIndicatorVisible")

        appendLine()
        // The header shows the full list size, for example 120, while the loop below prints at
        // most the last 50 of those lines.
        appendLine("[最近 ${logLines.size} 条日志]")
        // 最多取最近 50 条避免文本过长
        for (line in logLines.takeLast(50)) {
            appendLine("  $line")
        }
    }

    /** 单栏右侧推算边距 */
    private fun rightInferredPagePx(): Float {
        // A zero width means that value has not been measured yet, so no margin is inferred.
        if (pageContentWidthPx <= 0 || pageRenderedTextWidthPx <= 0) return 0f
        // Example: a content width of 1080, a window left of 48 and a rendered width of 984 give
        // 1080 − 48 − 984 = 48 px for the right margin.
        return (pageContentWidthPx - pageColumnWindowLeftPx - pageRenderedTextWidthPx)
    }

    /**
     * Example: 990 px at density 2.75 gives "360.0". A density of 0 or below gives "?".
     */
    private fun pxToDp(px: Int, d: Float): String {
        if (d <= 0f) return "?"
        return "%.1f".format(px / d)
    }

    /**
     * Same conversion for Float pixel values, with the same "?" result when density is not
     * positive.
     */
    private fun pxToDp(px: Float, d: Float): String {
        if (d <= 0f) return "?"
        return "%.1f".format(px / d)
    }
}
