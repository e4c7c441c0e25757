package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.security.SecurityManager
import com.example.hutaoappv1.ui.theme.ButtonBlack
import com.example.hutaoappv1.ui.theme.TextPrimary
import com.example.hutaoappv1.ui.theme.TextSecondary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The answer a failed request gives the password pages: no reply reads as a network error. */
private val NO_REPLY: Map<String, Any?> = mapOf("code" to -1.0, "message" to "网络异常，请重试")

/** Reset-password and send-code POST (blocking; callers run it on the IO dispatcher). */
fun resetPost(url: String, data: Map<String, *>): Map<String, Any?> =
    SecureRequestHelper.postEncryptedBlocking(url, data, SecureRequestHelper.Options(logTag = "resetPost")) ?: NO_REPLY

/** Classic change-password POST. */
internal suspend fun changePasswordPost(apiUrl: String, requestData: LinkedHashMap<String, Any?>): Map<String, Any?> =
    SecureRequestHelper.postEncrypted(apiUrl, requestData, SecureRequestHelper.Options(logTag = "changePassword")) ?: NO_REPLY

private fun replyOk(resp: Map<String, Any?>) = (resp["code"] as? Number)?.toInt() == 0

private fun replyMessage(resp: Map<String, Any?>, fallback: String) =
    (resp["message"] as? String)?.takeIf { it.isNotBlank() } ?: fallback

/** Forgot password: a code to the QQ mailbox (sendemail.php, type 2), then the new password (resetpassword.php). */
@Composable
fun ForgotPasswordScreen(onBack: () -> Unit, onResetSuccess: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val qq = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val countdown = remember { mutableIntStateOf(0) }
    CodeCountdown(countdown)

    PasswordPage(title = "找回密码", onBack = onBack) {
        PasswordField("QQ号", qq, KeyboardType.Number)
        CodeRow(code, countdown) {
            if (qq.value.isBlank()) {
                Toast.makeText(context, "请输入QQ号", Toast.LENGTH_SHORT).show(); return@CodeRow
            }
            scope.launch {
                val resp = sendCodeRequest(mapOf(
                    "qq" to qq.value.trim(), "type" to 2,
                    "merchant_id" to AppConfig.MERCHANT_ID,
                    "site_id" to AppConfig.SITE_ID,
                    "device_name" to SecurityManager.getInstance().getDeviceName(),
                    "app_version" to AppConfig.APP_VERSION
                ))
                if (replyOk(resp)) {
                    Toast.makeText(context, "验证码已发送到QQ邮箱", Toast.LENGTH_SHORT).show()
                    countdown.intValue = 120
                } else Toast.makeText(context, replyMessage(resp, "发送失败"), Toast.LENGTH_SHORT).show()
            }
        }
        PasswordField("新密码", password, KeyboardType.Password)
        PasswordField("确认新密码", confirm, KeyboardType.Password)
        SubmitButton("重置密码", isLoading.value) {
            if (!checkNewPassword(context, code.value, password.value, confirm.value)) return@SubmitButton
            isLoading.value = true
            scope.launch {
                val resp = resetPasswordRequest(mapOf("qq" to qq.value.trim(), "code" to code.value.trim(), "password" to password.value))
                isLoading.value = false
                if (replyOk(resp)) {
                    Toast.makeText(context, "密码已重置，请重新登录", Toast.LENGTH_SHORT).show()
                    onResetSuccess()
                } else Toast.makeText(context, replyMessage(resp, "重置失败"), Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/** Change password (classic): a code to the account's mailbox, then the new password. */
@Composable
fun ChangePasswordScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val countdown = remember { mutableIntStateOf(0) }
    CodeCountdown(countdown)

    PasswordPage(title = "修改密码", onBack = onBack) {
        CodeRow(code, countdown) {
            scope.launch {
                val resp = requestChangePasswordSendCode(linkedMapOf(
                    "token" to UserSession.token,
                    "device_name" to SecurityManager.getInstance().getDeviceName(),
                    "app_version" to AppConfig.APP_VERSION
                ))
                if (replyOk(resp)) {
                    Toast.makeText(context, replyMessage(resp, "验证码已发送"), Toast.LENGTH_SHORT).show()
                    countdown.intValue = 120
                } else Toast.makeText(context, replyMessage(resp, "发送失败"), Toast.LENGTH_SHORT).show()
            }
        }
        PasswordField("新密码", password, KeyboardType.Password)
        PasswordField("确认新密码", confirm, KeyboardType.Password)
        SubmitButton("确认修改", isLoading.value) {
            if (!checkNewPassword(context, code.value, password.value, confirm.value)) return@SubmitButton
            isLoading.value = true
            scope.launch {
                val resp = requestChangePassword(linkedMapOf("token" to UserSession.token, "code" to code.value.trim(), "password" to password.value))
                isLoading.value = false
                if (replyOk(resp)) {
                    Toast.makeText(context, "密码修改成功", Toast.LENGTH_SHORT).show()
                    onBack()
                } else Toast.makeText(context, replyMessage(resp, "修改失败"), Toast.LENGTH_SHORT).show()
            }
        }
    }
}

internal fun checkNewPassword(context: Context, code: String, password: String, confirm: String): Boolean {
    val problem = when {
        code.isBlank() -> "请输入验证码"
        password.length !in 6..20 -> "密码长度6-20位"
        password != confirm -> "两次输入的密码不一致"
        else -> null
    }
    problem?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    return problem == null
}

/** Counts the resend wait down once a second. */
@Composable
internal fun CodeCountdown(countdown: MutableIntState) {
    LaunchedEffect(countdown.intValue) {
        if (countdown.intValue > 0) {
            delay(1000)
            countdown.intValue = countdown.intValue - 1
        }
    }
}

@Composable
private fun PasswordPage(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = TextPrimary) }
            Text(title, color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Spacer(Modifier.height(12.dp))
            content()
        }
    }
}

@Composable
private fun PasswordField(label: String, value: MutableState<String>, type: KeyboardType) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = if (type == KeyboardType.Number) it.filter { c -> c.isDigit() } else it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        shape = RoundedCornerShape(14.dp),
        modifier = Modifier.fillMaxWidth(),
        colors = styledFieldColors()
    )
}

@Composable
private fun CodeRow(code: MutableState<String>, countdown: MutableIntState, onSend: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = code.value,
            onValueChange = { code.value = it.filter { c -> c.isDigit() }.take(6) },
            label = { Text("邮箱验证码") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier.weight(1f),
            colors = styledFieldColors()
        )
        Spacer(Modifier.width(10.dp))
        OutlinedButton(onClick = onSend, enabled = countdown.intValue == 0, shape = RoundedCornerShape(14.dp)) {
            Text(if (countdown.intValue > 0) "${countdown.intValue}s" else "获取验证码", color = TextSecondary, fontSize = 13.sp)
        }
    }
}

@Composable
private fun SubmitButton(text: String, isLoading: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = !isLoading,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(26.dp),
        colors = ButtonDefaults.buttonColors(containerColor = ButtonBlack, contentColor = Color.White)
    ) {
        Text(if (isLoading) "提交中…" else text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
