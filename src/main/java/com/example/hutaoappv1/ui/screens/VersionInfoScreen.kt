/*
 * Composes the version-info page from four rows and a result line, keeping busy and result flags
 * in remembered state. Each action row guards itself with its own flag. A click while the flag is
 * true does nothing; otherwise the flag is raised before the coroutine is launched. The launched
 * calls receive the MutableState objects themselves, and nothing on this screen sets the busy
 * flags back to false. The upload line below the section appears once an id or an error has been
 * written.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.ui.v2.profile.ProfileV2IconRow
import com.example.hutaoappv1.ui.v2.profile.ProfileV2SubpageContainer
import com.example.hutaoappv1.ui.v2.profile.ProfileV2SubpageDivider
import com.example.hutaoappv1.ui.v2.profile.ProfileV2SubpageSection
import com.example.hutaoappv1.ui.v2.profile.checkForManualUpdate
import com.example.hutaoappv1.ui.v2.profile.rememberProfileV2Colors
import kotlinx.coroutines.launch

/**
 * Version info: the app's version and build, a manual update check, the app log upload (its
 * log id is shown for support) and the security self-test.
 */
@Composable
fun VersionInfoScreen(onBack: () -> Unit, onNavigateToSecurityTest: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = rememberProfileV2Colors()
    // Handed to checkForManualUpdate together with the context; it blocks repeat checks and drives
    // the row subtitle.
    val isCheckingUpdate = remember { mutableStateOf(false) }
    val isUploading = remember { mutableStateOf(false) }
    // Both start empty and are cleared on each upload click. An empty string means no result.
    val uploadResultId = remember { mutableStateOf("") }
    val uploadError = remember { mutableStateOf("") }

    ProfileV2SubpageContainer(title = "版本信息", onBack = onBack) {
        ProfileV2SubpageSection(modifier = Modifier.fillMaxWidth()) {
            ProfileV2IconRow(
                title = "当前版本",
                subtitle = "${AppConfig.APP_VERSION_NAME} (${AppConfig.APP_VERSION_CODE}.${AppConfig.APP_BUILD_CODE})",
                systemIcon = Icons.Filled.Info,
                showArrow = false
            )
            ProfileV2SubpageDivider()
            ProfileV2IconRow(
                title = "检查更新",
                subtitle = if (isCheckingUpdate.value) "检查中…" else "",
                systemIcon = Icons.Filled.SystemUpdate,
                onClick = {
                    if (!isCheckingUpdate.value) {
                        // Raised before the launch, so a tap that arrives before the coroutine
                        // runs already sees the flag and is ignored.
                        isCheckingUpdate.value = true
                        scope.launch { checkForManualUpdate(context, isCheckingUpdate) }
                    }
                }
            )
            ProfileV2SubpageDivider()
            ProfileV2IconRow(
                title = "上传日志",
                subtitle = if (isUploading.value) "上传中…" else "",
                systemIcon = Icons.Filled.UploadFile,
                onClick = {
                    if (!isUploading.value) {
                        isUploading.value = true
                        // Clearing the old id and error hides the previous result line while the
                        // new upload runs.
                        uploadResultId.value = ""
                        uploadError.value = ""
                        scope.launch { uploadVersionInfoLog(isUploading, uploadResultId, uploadError) }
                    }
                }
            )
            ProfileV2SubpageDivider()
            ProfileV2IconRow(title = "安全自检", systemIcon = Icons.Filled.Security, onClick = onNavigateToSecurityTest)
        }
        // Shown when either value has text; if both are set, the id wins over the error.
        if (uploadResultId.value.isNotEmpty() || uploadError.value.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(
                text = if (uploadResultId.value.isNotEmpty()) "日志已上传，编号：${uploadResultId.value}" else "上传失败：${uploadError.value}",
                modifier = Modifier.padding(horizontal = 28.dp),
                color = colors.secondaryText,
                fontSize = 13.sp
            )
        }
    }
}
