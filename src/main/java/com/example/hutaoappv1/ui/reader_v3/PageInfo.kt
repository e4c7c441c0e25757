/*
 * Describes one paginated reader page: its text, offset range and continuation flags; both offsets
 * default to 0 when not given.
 */
package com.example.hutaoappv1.ui.reader_v3

data class PageInfo(
    val text: String,
    val startOffset: Int = 0,
    val endOffset: Int = 0,
    val isContinuation: Boolean = false,  // 是否是章节内后续页(非首页)
    val isLastParagraphContinued: Boolean = false  // 本页最后一段是否跨页
)
