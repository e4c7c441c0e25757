package com.example.hutaoappv1.ui.screens

/**
 * 暂存待举报对象信息
 *
 * @param targetType 要举报的对象类型
 * @param targetId 要举报对象的唯一ID
 * @param title 要举报的对象标题
 */
data class ReportDraft(
    val targetType: Int,
    val targetId: Long,
    val title: String
)
