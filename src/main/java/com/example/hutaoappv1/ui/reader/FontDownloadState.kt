package com.example.hutaoappv1.ui.reader

/**
 * 字体下载状态
 */
enum class FontDownloadState {
    /**
     * States are listed in the order of a download's progress; a download normally moves through
     * them from top to bottom.
     */
    NOT_DOWNLOADED,  // 未下载
    DOWNLOADING,     // 下载中
    DOWNLOADED       // 已下载
}
