/*
 * Carries an upgrade decision, the popup texts and button choices, and the package's URL, size and
 * hashes; every field has a default, so a bare instance means no upgrade is needed.
 */
package com.example.hutaoappv1.update

/**
 * 版本信息数据类
 */
data class VersionInfo(
    val needUpgrade: Boolean = false,
    val upgradeType: Int = 0,           // 2:强制升级
    val popupTitle: String = "",
    val popupContent: String = "",
    val guideText: String = "",
    val showGuide: Boolean = false,
    val updateButtonText: String = "立即更新",
    val showLaterButton: Boolean = false,
    val laterButtonText: String = "稍后再说",
    val targetVersionName: String = "",
    val targetVersionCode: Int = 0,
    val targetBuildCode: Int = 0,
    val upgradeUrl: String = "",
    val packageSize: Long = 0,
    val packageMd5: String = "",
    val packageSha256: String = ""
) {
    /**
     * Only upgradeType 2 counts as forced; the default 0, or any other value such as 1, gives
     * false.
     */
    val isForceUpdate: Boolean
        get() = upgradeType == 2
}
