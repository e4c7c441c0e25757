package com.example.hutaoappv1.ui.reader_v2

/**
 * 单页内容信息
 * 
 * @property text 页面文本
 * @property startOffset 页面在全文中的起始位置
 * @property endOffset 页面在全文中的结束位置
 * @property isContinuation 是否是接上一页内容的断开段落
 * @property isLastParagraphContinued 该页最后一个段落是否继续到下一页
 */
data class PageInfo(
    val text: String,
    val startOffset: Int = 0,
    val endOffset: Int = 0,
    val isContinuation: Boolean = false,
    val isLastParagraphContinued: Boolean = false
)
