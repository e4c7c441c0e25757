package com.example.hutaoappv1.ui.reader_v3

/**
 * 字体列表项数据类
 */
data class FontItem(
    val id: String,
    val name: String,
    val downloadUrl: String,
    val sortOrder: Int = 0,
    /** 本地字体文件名（id + ".ttf"） */
    val fileName: String = "$id.ttf",
    /** 文件大小 */
    val fileSize: Long = 0L,
    /** 预览图 base64 */
    val previewBase64: String? = null
)
