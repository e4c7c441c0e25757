/*
 * Returns whatever fetchRefreshChapters yields for the view model's currentBookId, including null.
 */
package com.example.hutaoappv1.ui.reader_v3

// ═══════════════════════════════════════════════════════════════
//  模块：章节加载 — ViewModel 扩展函数
// ═══════════════════════════════════════════════════════════════

suspend fun ReaderViewModel.refreshChaptersResult(): Pair<String, Int>? {
    return fetchRefreshChapters(currentBookId)
}
