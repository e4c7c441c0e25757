/*
 * Sends the trimmed nickname, then on a non-null response updates the session, closes the dialog
 * and toasts success.
 */
package com.example.hutaoappv1.ui.v2.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.data.model.UserSession

internal suspend fun submitNickname(
    context: Context,
    trimmed: String,
    isSavingNickname: MutableState<Boolean>,
    showNicknameDialog: MutableState<Boolean>,
) {
    val resp = updateNicknameApi(context, trimmed)
    // Cleared before the null check, so a null response still ends the saving state.
    isSavingNickname.value = false
    if (resp != null) {
        UserSession.updateNickname(resp)
        showNicknameDialog.value = false
        Toast.makeText(context, "昵称修改成功", Toast.LENGTH_SHORT).show()
    }
}
