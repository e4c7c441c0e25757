/*
 * Report category that pairs a numeric id with its display label.
 */
package com.example.hutaoappv1.ui.reader_v2.comment

/**
 * 举报类型
 *
 * 共六种违规行为分类。
 */
data class ReportType(
    val id: Int,
    val label: String,
) {
    companion object {
        /**
         * Six fixed categories with ids 1 to 6 in list order.
         */
        val ALL =
            listOf(
                ReportType(1, "垃圾广告"),
                ReportType(2, "色情低俗"),
                ReportType(3, "政治敏感"),
                ReportType(4, "人身攻击"),
                ReportType(5, "违法违规"),
                ReportType(6, "其他"),
            )
    }
}
