/*
 * Lists report reasons, each pairing a numeric id with a display label; ALL holds the six choices
 * in id order.
 */
package com.example.hutaoappv1.ui.reader.comment

// 举报类型列表
data class ReportType(val id: Int, val label: String) {
    companion object {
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
