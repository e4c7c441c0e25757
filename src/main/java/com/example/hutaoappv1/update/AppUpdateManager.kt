/*
 * Checks the server for a newer app version, publishes the outcome as a StateFlow of
 * AppUpdateUiState, and downloads, verifies and hands the APK to the system installer.
 * checkVersion sends the request through SecureRequestHelper, maps the reply into VersionInfo and
 * stores it in the shared state that the UI watches. startDownloadAndInstall reads versionInfo
 * back from that same state, so a successful check has to come first. init must run before
 * postponements can be saved or honored, because both are skipped while prefs is unset. A
 * postponement lasts 24 hours for one target version code and is ignored for forced updates.
 */
package com.example.hutaoappv1.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Environment
import androidx.core.content.FileProvider
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.security.SecurityManager
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

const val UPGRADE_TYPE_FORCE = 2

/**
 * Returns an empty string for zero or negative sizes. Otherwise it picks the largest 1024-based
 * unit the size reaches, so 1,572,864 bytes becomes "1.50 MB". Below 1024 it prints the raw count,
 * such as "512 B". String.format uses the default locale, so the decimal separator can differ.
 */
fun formatUpdateFileSize(bytes: Long): String {
    if (bytes <= 0L) return ""
    val kb = 1024.0
    val mb = kb * 1024.0
    val gb = mb * 1024.0
    val length = bytes.toDouble()
    return when {
        length >= gb -> String.format("%.2f GB", length / gb)
        length >= mb -> String.format("%.2f MB", length / mb)
        length >= kb -> String.format("%.2f KB", length / kb)
        else -> "$bytes B"
    }
}

object AppUpdateManager {

    private const val PREF_NAME = "app_update_pref"
    private const val KEY_POSTPONED_VERSION_CODE = "postponed_version_code"
    private const val KEY_POSTPONED_AT = "postponed_at"

    /**
     * Set once by init. Every use checks isInitialized first, so postpone data is silently skipped
     * until init has run.
     */
    private lateinit var prefs: SharedPreferences

    // ===== 公开状态 =====
    private val _uiState = MutableStateFlow(AppUpdateUiState())
    /**
     * Read-only view of the single state shared by checking, postponing and downloading. Every
     * write replaces the whole value.
     */
    val uiState: StateFlow<AppUpdateUiState> = _uiState

    /**
     * SupervisorJob keeps one failed download from cancelling the scope, so later downloads can
     * still be launched.
     */
    private val downloadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Volatile so the isActive check in startDownloadAndInstall sees the latest job from any
     * thread.
     */
    @Volatile private var downloadJob: Job? = null

    // =========================================================================
    // 初始化
    // =========================================================================

    fun init(context: Context) {
        // Only the first call sets prefs; later calls do nothing, whatever context they pass.
        if (::prefs.isInitialized) return
        // Uses the application context so the singleton never holds on to an Activity.
        prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    // =========================================================================
    // 版本检查
    // =========================================================================

    /**
     * 检查版本并更新 StateFlow；
     * [ignorePostpone] 为 true 时忽略推迟记录。
     */
    suspend fun checkVersion(ignorePostpone: Boolean = false): AppUpdateCheckResult {
        // An update that is already shown counts as available without a new request. A check that
        // is still running makes this call return BUSY.
        if (_uiState.value.isVisible) return AppUpdateCheckResult.UPDATE_AVAILABLE
        if (_uiState.value.isChecking) return AppUpdateCheckResult.BUSY

        // The checking flag is set before the IO hop, so concurrent callers get BUSY.
        _uiState.value = _uiState.value.copy(isChecking = true, errorMessage = null)

        val result = try {
            withContext(Dispatchers.IO) {
                // Any error in the request, including a reply that is not a map and fails the
                // cast, becomes Failed instead of propagating.
                try {
                    fetchVersionInfo()
                } catch (e: Throwable) {
                    SecurityManager.devLog("checkVersion error: ${e.message}")
                    CheckVersionResult.Failed
                }
            }
        } catch (e: CancellationException) {
            // a caller that leaves (its screen closed) must not keep every later check BUSY
            _uiState.value = _uiState.value.copy(isChecking = false)
            throw e
        }

        return when (result) {
            // No update clears earlier version info and all download fields. Because isVisible
            // depends on versionInfo, this also hides the update.
            CheckVersionResult.NoUpdate -> {
                _uiState.value = _uiState.value.copy(
                    versionInfo = null,
                    isChecking = false,
                    downloadState = UpdateDownloadState.IDLE,
                    downloadProgress = 0,
                    downloadedBytes = 0,
                    totalBytes = 0,
                    apkFilePath = null,
                    errorMessage = null
                )
                AppUpdateCheckResult.NO_UPDATE
            }
            is CheckVersionResult.HasUpdate -> {
                val info = result.versionInfo
                // Postponement applies only when the caller allows it and the update is not
                // forced. versionInfo is still null here, since a visible state returned early, so
                // nothing gets shown.
                if (!ignorePostpone && !info.isForceUpdate && isPostponed(info.targetVersionCode)) {
                    _uiState.value = _uiState.value.copy(isChecking = false)
                    AppUpdateCheckResult.POSTPONED
                } else {
                    // Storing versionInfo makes isVisible true, and later checks then return
                    // UPDATE_AVAILABLE at once.
                    _uiState.value = _uiState.value.copy(
                        versionInfo = info,
                        isChecking = false,
                        errorMessage = null
                    )
                    AppUpdateCheckResult.UPDATE_AVAILABLE
                }
            }
            CheckVersionResult.Failed -> {
                // A failure keeps all other fields as they were and clears only the checking flag.
                _uiState.value = _uiState.value.copy(isChecking = false)
                AppUpdateCheckResult.FAILED
            }
        }
    }

    /** 推迟当前目标版本 24h。强制更新不可推迟。 */
    fun postponeCurrentUpdate() {
        // Needs a shown, non-forced update. The record is written only if init has run, but the
        // state is reset either way, which hides the update.
        val info = _uiState.value.versionInfo ?: return
        if (info.isForceUpdate) return
        if (::prefs.isInitialized) {
            prefs.edit()
                .putInt(KEY_POSTPONED_VERSION_CODE, info.targetVersionCode)
                .putLong(KEY_POSTPONED_AT, System.currentTimeMillis())
                .apply()
        }
        _uiState.value = AppUpdateUiState()
    }

    private fun isPostponed(targetVersionCode: Int): Boolean {
        // True only when the stored code matches the target and fewer than 86,400,000 ms (24 h)
        // have passed. For example, stored at T, a check at T+23h returns true and one at T+24h
        // returns false. Codes of 0 or less never count, so the stored default of 0 cannot match.
        if (targetVersionCode <= 0) return false
        if (!::prefs.isInitialized) return false
        val stored = prefs.getInt(KEY_POSTPONED_VERSION_CODE, 0)
        if (stored != targetVersionCode) return false
        val storedAt = prefs.getLong(KEY_POSTPONED_AT, 0L)
        if (storedAt <= 0L) return false
        return System.currentTimeMillis() - storedAt < 24L * 60 * 60 * 1000
    }

    fun clearUpdateState() {
        // Back to defaults: drops versionInfo and any downloaded path, so a later install has to
        // download again.
        _uiState.value = AppUpdateUiState()
    }

    // =========================================================================
    // 下载 & 安装
    // =========================================================================

    fun startDownloadAndInstall(context: Context) {
        // A second call while the download job is active does nothing.
        if (downloadJob?.isActive == true) return
        // The application context is captured because the coroutine can outlive the caller's
        // screen.
        val appContext = context.applicationContext
        downloadJob = downloadScope.launch {
            downloadAndInstall(appContext)
        }
    }

    private suspend fun downloadAndInstall(context: Context) {
        // Without versionInfo, for example after a reset or before a successful check, nothing
        // happens and no state changes.
        val info = _uiState.value.versionInfo ?: return
        if (info.upgradeUrl.isBlank()) {
            _uiState.value = _uiState.value.copy(
                downloadState = UpdateDownloadState.FAILED,
                errorMessage = "下载地址为空"
            )
            return
        }

        // 复用已下载的 APK（重新打开安装器）
        val currentState = _uiState.value
        val existingPath = currentState.apkFilePath
        // If an earlier run finished and its file still exists, the installer is reopened without
        // downloading. A missing file falls through to a fresh download.
        if (currentState.downloadState == UpdateDownloadState.DOWNLOADED && existingPath != null) {
            val existingFile = File(existingPath)
            if (existingFile.exists()) {
                try {
                    launchInstallIntent(context, existingFile)
                } catch (e: Throwable) {
                    _uiState.value = _uiState.value.copy(
                        downloadState = UpdateDownloadState.FAILED,
                        errorMessage = e.message ?: "打开安装界面失败"
                    )
                }
                return
            }
        }

        try {
            val apkFile = withContext(Dispatchers.IO) {
                downloadApk(context, info)
            }
            // DOWNLOADED is set before the installer is launched. If launching throws, the catch
            // below changes the state to FAILED but keeps apkFilePath, and the next run then
            // downloads again.
            _uiState.value = _uiState.value.copy(
                downloadState = UpdateDownloadState.DOWNLOADED,
                apkFilePath = apkFile.absolutePath,
                errorMessage = null
            )
            launchInstallIntent(context, apkFile)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _uiState.value = _uiState.value.copy(
                downloadState = UpdateDownloadState.FAILED,
                errorMessage = e.message ?: "下载安装包失败"
            )
        }
    }

    // =========================================================================
    // HTTP 请求
    // =========================================================================

    private suspend fun fetchVersionInfo(): CheckVersionResult {
        // Sends this build's version identifiers; the reply decides whether an upgrade is offered.
        val body = mapOf(
            "version_code" to AppConfig.APP_VERSION_CODE,
            "version_name" to AppConfig.APP_VERSION_NAME,
            "build_code" to AppConfig.APP_BUILD_CODE
        )

        val response = SecureRequestHelper.postEncrypted(
            url = AppConfig.checkVersionUrl,
            params = body,
            options = SecureRequestHelper.Options(logTag = "checkVersion")
        )

        // Null means the request failed. Any non-map reply makes the cast throw, which
        // checkVersion turns into Failed.
        if (response == null) return CheckVersionResult.Failed
        @Suppress("UNCHECKED_CAST")
        val resp = response as Map<String, Any?>

        // Numeric fields are read as Double and truncated with toInt. A code of 0.0 passes, while
        // 1.0, a missing code or a non-numeric code fails.
        val resultCode = resp["code"] as? Double
        if (resultCode == null || resultCode.toInt() != 0) return CheckVersionResult.Failed

        @Suppress("UNCHECKED_CAST")
        val data = resp["data"] as? Map<String, Any?>
        if (data == null) return CheckVersionResult.Failed

        // Only need_upgrade of exactly 1 counts; a missing, non-numeric or other value means no
        // update.
        val needUpgrade = (data["need_upgrade"] as? Double)?.toInt() == 1
        if (!needUpgrade) return CheckVersionResult.NoUpdate

        // Missing fields fall back to 0 or empty strings, and both button texts also replace blank
        // values with fixed defaults. Empty hashes here turn off verification after the download.
        val info = VersionInfo(
            needUpgrade = true,
            upgradeType = (data["upgrade_type"] as? Double)?.toInt() ?: 0,
            popupTitle = data["popup_title"] as? String ?: "",
            popupContent = data["popup_content"] as? String ?: "",
            guideText = data["guide_text"] as? String ?: "",
            showGuide = (data["show_guide"] as? Double)?.toInt() == 1,
            updateButtonText = (data["update_button_text"] as? String).orEmpty().ifBlank { "立即更新" },
            showLaterButton = (data["show_later_button"] as? Double)?.toInt() == 1,
            laterButtonText = (data["later_button_text"] as? String).orEmpty().ifBlank { "稍后再说" },
            targetVersionName = data["target_version_name"] as? String ?: "",
            targetVersionCode = (data["target_version_code"] as? Double)?.toInt() ?: 0,
            targetBuildCode = (data["target_build_code"] as? Double)?.toInt() ?: 0,
            upgradeUrl = data["upgrade_url"] as? String ?: "",
            packageSize = (data["package_size"] as? Double)?.toLong() ?: 0L,
            packageMd5 = data["package_md5"] as? String ?: "",
            packageSha256 = data["package_sha256"] as? String ?: ""
        )
        return CheckVersionResult.HasUpdate(info)
    }

    private fun downloadApk(context: Context, versionInfo: VersionInfo): File {
        // Saves into the app's external Downloads directory, named after the target version name
        // or, if that is blank, the code. For example, code 120 with no name gives
        // hutaoapp-120.apk. Downloading the same version again overwrites that file.
        val outputDir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "")
        outputDir.mkdirs()
        val suffix = versionInfo.targetVersionName.ifBlank { versionInfo.targetVersionCode.toString() }
        val outputFile = File(outputDir, "hutaoapp-$suffix.apk")

        val connection = URL(AppConfig.resolveUrl(versionInfo.upgradeUrl)).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 30_000
        // Each 30-second limit applies per connect or per read, not to the whole transfer.
        connection.readTimeout = 30_000
        connection.connect()

        // A non-2xx response aborts before any file is written, and the status code goes into the
        // message.
        if (connection.responseCode !in 200..299) {
            throw IllegalStateException("下载失败(${connection.responseCode})")
        }

        // A positive Content-Length wins. Otherwise the declared package size is used, and 0 there
        // turns off the percentage.
        val totalBytes = connection.contentLengthLong.takeIf { it > 0 } ?: versionInfo.packageSize

        // Resets progress and clears any earlier path before the first byte is read.
        _uiState.value = _uiState.value.copy(
            downloadState = UpdateDownloadState.DOWNLOADING,
            downloadProgress = 0,
            downloadedBytes = 0,
            totalBytes = totalBytes,
            apkFilePath = null,
            errorMessage = null
        )

        val sha256Digest = MessageDigest.getInstance("SHA-256")
        val md5Digest = MessageDigest.getInstance("MD5")

        connection.inputStream.use { input ->
            FileOutputStream(outputFile).use { output ->
                val buffer = ByteArray(8 * 1024)
                var cumulativeRead = 0L
                // Each chunk of up to 8 KB is written, fed to both digests and published. Progress
                // is cumulative*100/total with integer division, so 524,288 of 2,097,152 bytes
                // gives 25. It is clamped because the real size can exceed the declared one.
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    sha256Digest.update(buffer, 0, read)
                    md5Digest.update(buffer, 0, read)
                    cumulativeRead += read.toLong()
                    val progress = if (totalBytes > 0) {
                        ((cumulativeRead * 100) / totalBytes).toInt()
                    } else 0
                    _uiState.value = _uiState.value.copy(
                        downloadState = UpdateDownloadState.DOWNLOADING,
                        downloadProgress = progress.coerceIn(0, 100),
                        downloadedBytes = cumulativeRead,
                        totalBytes = totalBytes
                    )
                }
                output.flush()
            }
        }

        val expectedSha256 = versionInfo.packageSha256.trim()
        val expectedMd5 = versionInfo.packageMd5.trim()
        // SHA-256 is used when given and MD5 only without it. With neither, the file is accepted
        // unverified. Comparison is trimmed and ignores case.
        val verified = when {
            expectedSha256.isNotEmpty() ->
                toHex(sha256Digest.digest()).equals(expectedSha256, ignoreCase = true)
            expectedMd5.isNotEmpty() ->
                toHex(md5Digest.digest()).equals(expectedMd5, ignoreCase = true)
            else -> true
        }
        // A mismatch deletes the file so it cannot be reused, and this message becomes the FAILED
        // text.
        if (!verified) {
            outputFile.delete()
            throw IllegalStateException("安装包校验失败")
        }

        return outputFile
    }

    /**
     * Lowercase two-digit hex per byte. Formatter treats a Byte as unsigned 8 bits, so -1 becomes
     * "ff".
     */
    private fun toHex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }

    private fun launchInstallIntent(context: Context, file: File) {
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // covers the file's directory.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.TTFileProvider",
            file
        )
        val installIntent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            data = uri
            // NEW_TASK is required because an application context, not an Activity, starts the
            // installer.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Lets the installer read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true)
            putExtra("android.intent.extra.RETURN_RESULT", false)
        }
        try {
            context.startActivity(installIntent)
        } catch (e: ActivityNotFoundException) {
            // Rethrown as IllegalStateException so both callers in this object turn it into FAILED
            // with this message.
            throw IllegalStateException("未找到安装器")
        }
    }
}
