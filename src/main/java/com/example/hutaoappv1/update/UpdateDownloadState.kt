/*
 * Download stages that AppUpdateManager moves the shared UI state through.
 */
package com.example.hutaoappv1.update

enum class UpdateDownloadState {
    IDLE,
    DOWNLOADING,
    DOWNLOADED,
    FAILED,
}
