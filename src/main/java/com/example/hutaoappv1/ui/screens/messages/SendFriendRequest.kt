/*
 * Sends a friend request with the current apply message and reports the outcome through hintText.
 * On success it reloads the target profile through refreshProfile, with the existing profile as
 * fallback. On failure it shows the exception's message, or a default text.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository
import com.example.hutaoappv1.im.repository.ImUserProfileState

suspend fun sendFriendRequest(
    repository: ImRepository,
    profile: ImUserProfileState?,
    targetUid: String,
    applyMsg: MutableState<String>,
    hintText: MutableState<String>,
    loading: MutableState<Boolean>,
    remoteProfile: MutableState<ImUserProfileState?>
) {
    // Read once before the suspend call, so edits made while the request runs are not sent.
    val apply = applyMsg.value

    val result = repository.applyFriend(
        targetUid = profile?.uid ?: targetUid,
        applyMsg = apply
    )

    if (result.isSuccess) {
        hintText.value = "好友申请已发送"

        refreshProfile(
            repository = repository,
            targetUid = targetUid,
            loading = loading,
            remoteProfile = remoteProfile,
            hintText = hintText,
            fallbackProfile = profile
        )
    } else {
        hintText.value = result.exceptionOrNull()?.message ?: "发送失败"
    }
}
