/*
 * Holds one asset log record: the value before a change, the change amount, the resulting value,
 * and its source.
 */
package com.example.hutaoappv1.ui.screens

internal data class BbsAssetLogItem(
    val logId: String,
    val assetType: Int,
    val actionType: String,
    val beforeValue: Int,
    val delta: Int,
    val afterValue: Int,
    val sourceType: String,
    val sourceId: String,
    val bizNo: String,
    val remark: String,
    val createTime: String
)
