/*
 * Snapshot of checking and download progress for the UI. Visibility, forced status and postpone
 * permission all derive from versionInfo, so clearing it hides the update.
 */
package com.example.hutaoappv1.update

data class AppUpdateUiState(
    val versionInfo: VersionInfo? = null,
    val isChecking: Boolean = false,
    val downloadState: UpdateDownloadState = UpdateDownloadState.IDLE,
    val downloadProgress: Int = 0,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val apkFilePath: String? = null,
    val errorMessage: String? = null,
) {
    val isVisible: Boolean
        get() = versionInfo != null

    val isForceUpdate: Boolean
        get() = versionInfo?.isForceUpdate == true

    /**
     * Postponing also needs the server to have asked for the later button.
     */
    val canPostpone: Boolean
        get() = versionInfo != null && !versionInfo.isForceUpdate && versionInfo.showLaterButton
}
