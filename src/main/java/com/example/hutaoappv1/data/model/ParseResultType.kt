package com.example.hutaoappv1.data.model

// ── 解析结果模型 ────────────────────────────────────

/**
 * 解析后的状态类型。
 */
enum class ParseResultType {
    /**
     * Each value says which ParseResult fields hold data.
     */
    DIRECT_READ,    // 可直接阅读
    BOOK_DETAIL,    // 跳转书籍详情
    COLLECTING,     // 正在收录中
    SEARCH_TITLE,   // 需要按作品名搜索
    ZHIHU_SEARCH,   // 返回知乎搜索候选列表
    ERROR,          // 解析失败
}
