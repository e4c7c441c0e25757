package com.example.hutaoappv1.ui.reader

/** A single rendered page with span boundaries for stable pagination */
data class PageInfo(
    val text: String,
    val startOffset: Int = 0,   // start offset in rawText (global offset)
    val endOffset: Int = 0,     // end offset in rawText (exclusive)
    val isContinuation: Boolean = false,  // true 当本页是上一页某段落的续页
)
