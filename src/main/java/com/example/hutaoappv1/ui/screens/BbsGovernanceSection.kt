/*
 * Lists four governance sections, each with a lookup key and a display label.
 */
package com.example.hutaoappv1.ui.screens

internal enum class BbsGovernanceSection(val key: String, val label: String) {
    Reports("reports", "举报处理"),
    Posts("posts", "帖子运营"),
    Replies("replies", "回复运营"),
    Rules("rules", "版规编辑");

    companion object {
        /**
         * Any unmatched key falls back to Reports.
         */
        fun fromKey(value: String): BbsGovernanceSection {
            return values().firstOrNull { it.key == value } ?: Reports
        }
    }
}
