/*
 * The download status of a reader font: not downloaded, downloading or downloaded.
 */
package com.example.hutaoappv1.ui.reader_v2

enum class FontDownloadState {
    NOT_DOWNLOADED,
    DOWNLOADING,
    DOWNLOADED,
}
