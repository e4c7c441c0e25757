package com.example.hutaoappv1.ui.reader_v3

/**
 * 字体下载状态
 */
enum class FontDownloadState {
    /** 未下载 */
    NOT_DOWNLOADED,
    /** 下载中 */
    DOWNLOADING,
    /** 已下载 */
    DOWNLOADED
}
