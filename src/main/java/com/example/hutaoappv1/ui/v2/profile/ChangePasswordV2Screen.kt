/*
 * Changes the password in two steps: the user asks for an emailed code, then submits that code
 * with the new password typed twice. Both requests run on the IO dispatcher inside the screen's
 * coroutine scope and return a reply map, where a numeric "code" of 0 means success. Any other
 * code shows the reply's message, or a fallback, as a toast. A countdown state locks the send
 * button after a code goes out, and an isSubmitting flag locks the submit button while a request
 * is in flight. changePasswordV2Post wraps the encrypted POST so a missing reply becomes an error
 * map with code -1 instead of null.
 */
package com.example.hutaoappv1.ui.v2.profile

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.security.SecurityManager
import com.example.hutaoappv1.ui.screens.CodeCountdown
import com.example.hutaoappv1.ui.screens.checkNewPassword
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The V2 change-password POST (blocking); no reply reads as a network error. */
internal fun changePasswordV2Post(url: String, body: LinkedHashMap<String, String>): Map<String, Any?> =
    SecureRequestHelper.postEncryptedBlocking(url, body, SecureRequestHelper.Options(logTag = "changePasswordV2"))
        ?: mapOf("code" to -1.0, "message" to "网络异常，请重试")

/** Change password, V2 style: a code to the account's mailbox, then the new password. */
@Composable
fun ChangePasswordV2Screen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = rememberProfileV2Colors()
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }
    // Seconds left before another code may be requested; 0 means the send button is enabled.
    // CodeCountdown receives the same state object.
    val countdown = remember { mutableIntStateOf(0) }
    CodeCountdown(countdown)

    // Uses the reply's "message" only when it is a non-blank String, and the given fallback
    // otherwise. For example, the no-reply map from changePasswordV2Post has "网络异常，请重试" as its
    // message, so that text is shown instead of the fallback.
    fun show(resp: Map<String, Any?>, fallback: String) =
        Toast.makeText(context, (resp["message"] as? String)?.takeIf { it.isNotBlank() } ?: fallback, Toast.LENGTH_SHORT).show()

    ProfileV2SubpageContainer(title = "修改密码", onBack = onBack) {
        Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Input is cut down to at most six digits on every change. For example, typing
                // "12a345678" leaves "123456".
                OutlinedTextField(
                    value = code.value,
                    onValueChange = { code.value = it.filter { c -> c.isDigit() }.take(6) },
                    label = { Text("邮箱验证码") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    shape = RoundedCornerShape(16.dp),
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(10.dp))
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // The request blocks, so it runs on Dispatchers.IO. The toast and the
                            // state update that follow run back on the scope's dispatcher.
                            val resp = withContext(Dispatchers.IO) { changePasswordSendCodeResponse(SecurityManager.getInstance()) }
                            // The code may arrive as any Number type (the fallback map uses the
                            // Double -1.0), so it is compared after toInt(). A missing or
                            // non-numeric code gives null and counts as a failure.
                            if ((resp["code"] as? Number)?.toInt() == 0) {
                                show(resp, "验证码已发送")
                                // Starting at 120 disables the button and makes its label show the
                                // remaining seconds. It is set only on success, so a failed send
                                // can be retried at once.
                                countdown.intValue = 120
                            } else show(resp, "发送失败")
                        }
                    },
                    enabled = countdown.intValue == 0,
                    shape = RoundedCornerShape(16.dp)
                ) {
                    Text(if (countdown.intValue > 0) "${countdown.intValue}s" else "获取验证码", color = colors.accent)
                }
            }
            // Both password fields share one layout and differ only in their label and backing
            // state. Their values are checked together by checkNewPassword when the user submits.
            for ((label, state) in listOf("新密码" to password, "确认新密码" to confirm)) {
                OutlinedTextField(
                    value = state.value,
                    onValueChange = { state.value = it },
                    label = { Text(label) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    shape = RoundedCornerShape(16.dp),
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // Validation runs before isSubmitting is set, so an input error returns early and
            // leaves the button enabled.
            Button(
                onClick = {
                    if (!checkNewPassword(context, code.value, password.value, confirm.value)) return@Button
                    isSubmitting.value = true
                    scope.launch {
                        val resp = withContext(Dispatchers.IO) { changePasswordSubmitResponse(code.value.trim(), password) }
                        // The flag is cleared whatever the outcome, so a failed submit can be
                        // retried.
                        isSubmitting.value = false
                        if ((resp["code"] as? Number)?.toInt() == 0) {
                            Toast.makeText(context, "密码修改成功", Toast.LENGTH_SHORT).show()
                            // On success the screen closes itself through onBack after the toast.
                            // On failure the user stays on the form with their input kept.
                            onBack()
                        } else show(resp, "修改失败")
                    }
                },
                enabled = !isSubmitting.value,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.accent)
            ) {
                Text(if (isSubmitting.value) "提交中…" else "确认修改")
            }
        }
    }
}
