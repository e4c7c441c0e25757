/*
 * Keeps one process-wide store of reader layout measurements, copied config values and a capped
 * event log, and turns them into a text report. Every field is Compose snapshot state, so a
 * composable that reads one recomposes when a caller writes a new value. Callers assign the page
 * and scroll measurements directly, copy a ReaderConfig through snapshotConfig, and append events
 * through log. toShareableText reads everything at the moment it is called, so fields never
 * written still show their defaults (0, empty, false, fontScale 1). No call order is enforced, but
 * dp figures print "?" until density is above zero.
 */
package com.example.hutaoappv1.ui.reader_v2

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.hutaoappv1.data.model.ReaderConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reader v2 排版诊断收集器（全局单例）。
 *
 * 收集关键尺寸、配置快照与最近的事件日志，可一次性导出为可读文本。
 *
 * ── 设计原则 ──
 * 1. **零业务依赖**：纯数据存储，调用方只需 set 属性或 log()，不引入新依赖
 * 2. **状态可订阅**：所有尺寸字段都是 mutableStateOf，UI 直接绑定就能实时刷新
 * 3. **事件环形**：logLines 上限 [MAX_LOG_LINES]，避免内存无限增长
 */
object ReaderLayoutDiagnostics {

    /**
     * Cap for logLines: once the buffer holds this many lines, log drops the oldest before adding.
     * The export prints at most 50 of them.
     */
    private const val MAX_LOG_LINES = 200

    // ─── 屏幕/系统条（最近一次采集结果） ───

    var screenWidthPx: Int by mutableStateOf(0)
    var screenHeightPx: Int by mutableStateOf(0)
    /**
     * Divisor for every px-to-dp figure in the report. While it stays at its default of 0, pxToDp
     * prints "?" instead of dividing by zero.
     */
    var density: Float by mutableStateOf(0f)
    /**
     * Defaults to 1 rather than 0. It is only printed next to density and is never used in a
     * conversion.
     */
    var fontScale: Float by mutableStateOf(1f)
    var statusBarTopPx: Int by mutableStateOf(0)
    var navBarBottomPx: Int by mutableStateOf(0)

    /** DisplayCutout 左/右（刘海/挖孔屏关键） */
    var displayCutoutLeftPx: Int by mutableStateOf(0)
    var displayCutoutRightPx: Int by mutableStateOf(0)

    /** 系统手势区（左/右屏边缘） */
    var systemGestureLeftPx: Int by mutableStateOf(0)
    var systemGestureRightPx: Int by mutableStateOf(0)

    // ─── 翻页模式排版实测 ───

    /** 内容区宽度 */
    var pageContentWidthPx: Int by mutableStateOf(0)
    /**
     * Only printed. The right-margin inference reads the content width but not this height.
     */
    var pageContentHeightPx: Int by mutableStateOf(0)

    /** 网格档后的 textWidth（列宽） */
    var pageGridTextWidthPx: Int by mutableStateOf(0)

    /** 当前正文渲染列宽 */
    var pageRenderedTextWidthPx: Int by mutableStateOf(0)

    /** TextLayoutResult 排出的宽度 */
    var pageLayoutResultWidthPx: Int by mutableStateOf(0)

    /** 所有行中最大的 line.right（理论上应≈ textWidth） */
    var pageMaxLineRightPx: Float by mutableStateOf(0f)

    /** firstLineLeft = 第 0 行的 line.left（应≈ 0） */
    var pageFirstLineLeftPx: Float by mutableStateOf(0f)

    /** 视觉列窗口左偏移 px（即左侧边距） */
    var pageColumnWindowLeftPx: Float by mutableStateOf(0f)

    // ─── 滚动模式排版实测 ───

    /** 滚动模式条目宽度 */
    var scrollItemWidthPx: Int by mutableStateOf(0)

    /** 段落[0] 布局宽度 */
    var scrollFirstParagraphWidthPx: Int by mutableStateOf(0)

    /** 段落[0] 实际最大 line.right */
    var scrollFirstParagraphMaxLineRightPx: Float by mutableStateOf(0f)

    /** 滚动条指示器是否可见 */
    var scrollIndicatorVisible: Boolean by mutableStateOf(false)

    // ─── 配置快照（最近一次 snapshotConfig 调用） ───

    var snapshotHorizontalPaddingDp: Float by mutableStateOf(0f)
    var snapshotLetterSpacingSp: Float by mutableStateOf(0f)
    var snapshotFontSizeSp: Float by mutableStateOf(0f)
    var snapshotLineHeightMul: Float by mutableStateOf(0f)
    /**
     * Empty until the first snapshotConfig call, which stores the enum constant's name.
     */
    var snapshotReadingMode: String by mutableStateOf("")
    var snapshotAlignMode: String by mutableStateOf("")
    var snapshotDebugLeftDp: Float by mutableStateOf(0f)
    var snapshotDebugRightDp: Float by mutableStateOf(0f)
    var snapshotHideScrollBar: Boolean by mutableStateOf(false)
    var snapshotDisablePageGrid: Boolean by mutableStateOf(false)

    /** 生效字距 */
    var snapshotEffectiveLetterSpacingSp: Float by mutableStateOf(0f)

    // ─── 事件日志环形缓冲区 ───

    /** 最近 N 条日志 */
    val logLines: SnapshotStateList<String> = mutableStateListOf()

    /**
     * Time of day only (24-hour clock with milliseconds), using the device locale. log and the
     * report header share this one formatter.
     */
    private val timeFmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())

    /**
     * 记录一条诊断事件：写入 [logLines]，并同时输出到 Logcat。
     */
    fun log(tag: String, msg: String) {
        val time = timeFmt.format(Date())
        // Example: tag "Page" and message "relayout" at 09:05:03.120 give "[09:05:03.120] [Page]
        // relayout".
        val line = "[$time] [$tag] $msg"
        // 环形缓冲：超过上限丢最旧
        if (logLines.size >= MAX_LOG_LINES) logLines.removeAt(0)
        // Once the buffer is full, the removal just above keeps its size at 200 after this add.
        // removeAt(0) shifts every remaining entry down, so the list stays ordered oldest to
        // newest.
        logLines.add(line)
        // 同时落 Logcat，便于 adb logcat 抓取
        Log.d("ReaderDiag", line)
    }

    /** 更新配置快照字段 */
    fun snapshotConfig(config: ReaderConfig) {
        // Each call overwrites all eleven snapshot fields, and no earlier snapshot is kept.
        snapshotHorizontalPaddingDp = config.horizontalPadding
        snapshotLetterSpacingSp = config.letterSpacing
        snapshotFontSizeSp = config.fontSize
        snapshotLineHeightMul = config.lineHeightMultiplier
        snapshotReadingMode = config.readingMode.name
        // Like readingMode, this stores the enum constant's name, so the report shows that name as
        // text.
        snapshotAlignMode = config.debugAlignMode.name
        snapshotDebugLeftDp = config.debugExtraLeftPaddingDp
        snapshotDebugRightDp = config.debugExtraRightPaddingDp
        snapshotHideScrollBar = config.debugHideScrollIndicator
        snapshotDisablePageGrid = config.debugDisablePageGridAlign
        snapshotEffectiveLetterSpacingSp = config.letterSpacing
    }

    /** 清空日志 */
    fun clearLogs() {
        // Only the log is cleared. Measurements and the config snapshot keep their last values.
        logLines.clear()
    }

    // ─── 序列化（用于复制到剪贴板） ───

    /**
     * 生成完整的可读诊断文本。
     *
     * 包含：
     *  1. 基础环境信息（屏幕尺寸/dpi/系统条/缺口/手势区）
     *  2. 配置快照（关键排版参数）
     *  3. 翻页模式排版实测（含 grid 前后宽度、坐标尺寸的 px/dp 双单位）
     *  4. 滚动模式排版实测
     *  5. 最近 N 条事件日志
     */
    fun toShareableText(): String {
        // Sections always appear in a fixed order: screen, config, page mode, scroll mode, log.
        // Values are read live while the string is built.
        return buildString {
            appendLine("===== Reader 排版诊断 =====")
            // Only a time of day is printed, with no date, from the same formatter as the log
            // lines.
            appendLine("时间: ${timeFmt.format(Date())}")
            appendLine()
            appendLine("[屏幕/系统]")
            appendLine("  screenSize     : ${screenWidthPx}x${screenHeightPx} px")
            appendLine("  density        : $density (fontScale=$fontScale)")
            appendLine("  statusBar.top  : $statusBarTopPx px")
            appendLine("  navBar.bottom  : $navBarBottomPx px")
            appendLine("  cutout L/R     : $displayCutoutLeftPx / $displayCutoutRightPx px" +
                "  ← 非 0 即横向被刘海/挖孔占用")
            appendLine("  gesture L/R    : $systemGestureLeftPx / $systemGestureRightPx px" +
                "  ← 非 0 即左右有手势保留区")
            appendLine()
            appendLine("[配置]")
            appendLine("  readingMode             : $snapshotReadingMode")
            appendLine("  horizontalPadding       : $snapshotHorizontalPaddingDp dp")
            appendLine("  fontSize                : $snapshotFontSizeSp sp")
            appendLine("  lineHeight x            : $snapshotLineHeightMul")
            appendLine("  letterSpacing(配置)     : $snapshotLetterSpacingSp sp")
            appendLine("  letterSpacing(生效)     : $snapshotEffectiveLetterSpacingSp sp  " +
                "← Justify 模式下强制为 0，否则等同配置")
            appendLine("  debugAlignMode          : $snapshotAlignMode")
            appendLine("  debugExtraLeftPadding   : $snapshotDebugLeftDp dp")
            appendLine("  debugExtraRightPadding  : $snapshotDebugRightDp dp")
            appendLine("  debugHideScrollIndicator: $snapshotHideScrollBar")
            appendLine("  debugDisablePageGrid    : $snapshotDisablePageGrid")
            appendLine()
            appendLine("[翻页模式实测]")
            appendLine("  contentBox            : ${pageContentWidthPx}x${pageContentHeightPx} px")
            appendLine("  gridTextWidth         : $pageGridTextWidthPx px (${pxToDp(pageGridTextWidthPx)} dp)")
            appendLine("  renderedColumnWidth   : $pageRenderedTextWidthPx px (${pxToDp(pageRenderedTextWidthPx)} dp)")
            appendLine("  layoutResult.width    : $pageLayoutResultWidthPx px")
            // Floats are printed with two decimals, e.g. 983.4567 becomes "983.46".
            appendLine("  maxLineRight          : ${"%.2f".format(pageMaxLineRightPx)} px  ← 应≈renderedColumnWidth")
            appendLine("  firstLineLeft         : ${"%.2f".format(pageFirstLineLeftPx)} px  ← 应≈0")
            appendLine("  columnWindowLeft      : ${"%.2f".format(pageColumnWindowLeftPx)} px  <- 左侧边距=该值")
            // Prints 0.00 both when the sizes are not yet set and when the inferred margin really
            // is zero.
            appendLine("  rightInferredPx       : ${"%.2f".format(rightInferredPagePx())} px  <- 右侧推算边距")
            appendLine()
            appendLine("[滚动模式实测]")
            appendLine("  itemWidth             : $scrollItemWidthPx px (${pxToDp(scrollItemWidthPx)} dp)")
            appendLine("  paragraph[0].width    : $scrollFirstParagraphWidthPx px")
            appendLine("  paragraph[0].maxLineR : ${"%.2f".format(scrollFirstParagraphMaxLineRightPx)} px")
            // Paragraph width minus its widest line. Example: 984 and 970.5 give "13.50". With
            // both still at 0 this gives "0.00".
            appendLine("  右侧未填充宽度        : ${"%.2f".format(scrollFirstParagraphWidthPx - scrollFirstParagraphMaxLineRightPx)} px " +
                "← Justify 没拉满则 >0")
            appendLine("  scrollbar visible     : $scrollIndicatorVisible")
            appendLine()
            // The count in this header is the whole buffer (up to 200), while the loop below
            // prints at most 50 of those lines.
            appendLine("[最近 ${logLines.size} 条日志]")
            // takeLast returns the newest up to 50 entries, still oldest first. With fewer than 50
            // entries it prints all of them.
            for (line in logLines.takeLast(50)) {
                appendLine("  $line")
            }
        }
    }

    /** 右侧推算边距：内容区宽度减去左偏移与渲染列宽（尺寸未就绪时为 0） */
    private fun rightInferredPagePx(): Float {
        // Both widths must be positive; otherwise it returns 0. Example: content 1080, left offset
        // 48 and column 984 give 1080 − 48 − 984 = 48 px of inferred right margin.
        return if (pageContentWidthPx > 0 && pageRenderedTextWidthPx > 0)
            (pageContentWidthPx - pageColumnWindowLeftPx - pageRenderedTextWidthPx).toFloat()
        else 0f
    }

    /** px → dp 字符串（density 未就绪时返回 "?"） */
    private fun pxToDp(px: Int, d: Float = density): String =
        if (d <= 0f) "?" else "${"%.1f".format(px / d)}"

    /** Float 版本 */
    private fun pxToDp(px: Float, d: Float = density): String =
        if (d <= 0f) "?" else "${"%.1f".format(px / d)}"
}
