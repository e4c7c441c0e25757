/*
 * Set of report reasons, each an id with its display label.
 */
package com.example.hutaoappv1.ui.reader_v3.comment

/**
 * 举报理由。
 */
data class ReportType(val id: Int, val label: String) {
    companion object {
        /**
         * Listed in id order, 1 through 6.
         */
        val ALL = listOf(
            ReportType(1, "垃圾广告"),
            ReportType(2, "色情低俗"),
            ReportType(3, "政治敏感"),
            ReportType(4, "人身攻击"),
            ReportType(5, "违法违规"),
            ReportType(6, "其他"),
        )
    }
}
