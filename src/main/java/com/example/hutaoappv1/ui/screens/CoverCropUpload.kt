/*
 * Turns a cropped image Uri into a group cover. It reads the image to base64 off the main thread,
 * sends it with the group id to uploadGrpCover, and on a non-null URL rewrites that group in the
 * shared groups state and saves the list. isUploadingCover is cleared on every exit path, but
 * coverTargetGroup is reset only after an upload was attempted.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The body of the cover crop launcher's result handler: read the cropped image to base64 on the
 * IO dispatcher, upload it for the target group, and refresh local state.
 */
internal class CoverCropUpload(
    private val context: Context,
    private val targetGroup: BookshelfGroup,
    private val prefs: SharedPreferences,
    private val gson: Gson,
    private val uri: Uri,
    private val isUploadingCover: MutableState<Boolean>,
    private val groups: MutableState<List<BookshelfGroup>>,
    private val coverTargetGroup: MutableState<BookshelfGroup?>,
) {
    /** Runs the upload. */
    suspend fun run() {
        // Only the read runs on Dispatchers.IO; the state writes below run on the caller's
        // dispatcher.
        val base64 = withContext(Dispatchers.IO) {
            grpCoverToBase64(context, uri)
        }
        // A null result returns early and leaves coverTargetGroup set.
        if (base64 == null) {
            Toast.makeText(context, "图片读取失败", Toast.LENGTH_SHORT).show()
            writeIsUploadingCover(isUploadingCover, false)
            return
        }
        val groupId = targetGroup.groupId
        val coverUrl = uploadGrpCover(context, groupId, base64)
        if (coverUrl != null) {
            // Only the entry with a matching groupId gets the new URL; all other entries are kept
            // unchanged.
            val updated = groups.value.map { g ->
                if (g.groupId == targetGroup.groupId) g.copy(coverUrl = coverUrl) else g
            }
            writeGroups(groups, updated)
            saveGrpCacheLocal(prefs, gson, groups.value)
            prefs.edit().remove("version").apply()
            Toast.makeText(context, "封面更新成功", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "封面上传失败", Toast.LENGTH_SHORT).show()
        }
        // These resets run after both success and upload failure.
        writeIsUploadingCover(isUploadingCover, false)
        writeCoverTargetGroup(coverTargetGroup, null)
    }
}
