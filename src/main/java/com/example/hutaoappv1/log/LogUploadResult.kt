package com.example.hutaoappv1.log

/**
 * 日志上传结果
 */
data class LogUploadResult(
    val success: Boolean,
    val logId: String? = null,
    val message: String = ""
)
