/*
 * Builds the sign-up form and sends its two network requests: one asks the server to mail a
 * verification code, the other submits the registration. All form values live as remembered
 * `MutableState` objects inside `RegisterScreen`, which hands those same objects to `sendCode` and
 * `doRegister`. Those functions read the current values and write the loading flags and countdown
 * back, which recomposes the buttons. Both requests run through
 * `SecureRequestHelper.postEncryptedBlocking` on `Dispatchers.IO` and return to the composition's
 * main-thread scope to show toasts. A successful registration passes the returned token and data
 * to `UserSession` and then calls `onRegisterSuccess`.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.security.SecurityManager
import com.example.hutaoappv1.ui.theme.ButtonBlack
import com.example.hutaoappv1.ui.theme.CardGray
import com.example.hutaoappv1.ui.theme.TextHint
import com.example.hutaoappv1.ui.theme.TextPrimary
import com.example.hutaoappv1.ui.theme.TextSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope

/**
 * 注意事项：
 * 1. 顶部返回箭头用 statusBarsPadding + padding(horizontal=4dp, vertical=8dp)
 * 2. 所有输入框使用 14.dp 圆角
 * 3. 注册按钮黑底白字 圆角 27dp
 * 4. 密码可见切换用 Visibility / VisibilityOff
 * 5. 底部协议文案直接复用 LoginScreen 的 DisclaimerFooter
 */
@Composable
fun RegisterScreen(
    onBack: () -> Unit,
    onRegisterSuccess: () -> Unit,
    onNavigateToLogin: () -> Unit
) {
    // `context` is captured here and later used from coroutines to show toasts. Those coroutines
    // are launched from `scope`, which is tied to this composition, so they are cancelled if the
    // screen leaves composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // `remember` keeps one `SecurityManager` reference across recompositions instead of calling
    // `getInstance()` on every frame.
    val security = remember { SecurityManager.getInstance() }

    // Each field is a `MutableState` rather than a delegated `var`, so the state object itself can
    // be passed to the helper functions below. Those helpers then both read the latest text and
    // set flags that the UI observes.
    val nickname = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    val qq = remember { mutableStateOf("") }
    val emailCode = remember { mutableStateOf("") }
    val inviteCode = remember { mutableStateOf("") }
    val agreementChecked = remember { mutableStateOf(false) }
    val showDisclaimer = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val isSendingCode = remember { mutableStateOf(false) }
    // Seconds left before another code may be requested. A value of 0 means the send button may be
    // enabled; `sendCode` sets it to 120 after the server accepts a request.
    val countdown = remember { mutableIntStateOf(0) }

    // 验证码倒计时
    LaunchedEffect(countdown.intValue) {
        // The effect is keyed on the counter, so each decrement restarts it. Setting 120 therefore
        // ticks 120→119→…→0 about once per second and then stops, because at 0 the branch does
        // nothing and no new key is produced.
        if (countdown.intValue > 0) {
            delay(1000)
            countdown.intValue = countdown.intValue - 1
        }
    }

    // 免责声明对话框
    if (showDisclaimer.value) {
        // Agreeing inside the dialog also ticks the agreement box, so `doRegister` will pass its
        // first check without a separate tap on the checkbox.
        DisclaimerDialog(
            onDismiss = { showDisclaimer.value = false },
            onAgree = { agreementChecked.value = true; showDisclaimer.value = false }
        )
    }

    // The clickable with no indication lets a tap on any empty area clear focus, which dismisses
    // the keyboard without showing a ripple.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .navigationBarsPadding()
            .clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() }
            ) { focusManager.clearFocus() }
    ) {
        // ——————————— 顶部返回按钮 ———————————
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 4.dp, vertical = 8.dp)
        ) {
            // Back simply delegates to the caller. Nothing typed here is saved, because all state
            // is held by `remember` in this composable.
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = null)
            }
        }

        // ——————————— 主内容 ———————————
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(start = 28.dp, end = 28.dp)
        ) {
            Spacer(Modifier.height(8.dp))

            // 标题
            Text(
                text = "创建账号",
                color = TextPrimary,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "填写以下信息完成注册",
                color = TextSecondary,
                fontSize = 14.sp
            )

            Spacer(Modifier.height(32.dp))

            // ===== 昵称 =====
            FieldLabel("昵称")
            // Every field except the last uses `ImeAction.Next` with `moveFocus(Down)`, so the
            // keyboard's next key walks through the fields in the order they are laid out.
            OutlinedTextField(
                value = nickname.value,
                onValueChange = { nickname.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("请输入昵称") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = styledFieldColors(),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) })
            )

            Spacer(Modifier.height(16.dp))

            // ===== 用户名 =====
            FieldLabel("用户名")
            OutlinedTextField(
                value = username.value,
                onValueChange = { username.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("请输入用户名") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = styledFieldColors(),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) })
            )
            // The hint is display text only; uniqueness of the username is decided by the server's
            // response to the register request.
            HintText("用户名不可重复，注册后不可修改")

            Spacer(Modifier.height(16.dp))

            // ===== 密码 =====
            FieldLabel("密码")
            // `passwordVisible` controls both this field and the confirm field, so the single eye
            // icon here reveals or hides both at once.
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("请输入密码") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = styledFieldColors(),
                visualTransformation =
                    if (passwordVisible.value) VisualTransformation.None
                    else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Next
                ),
                keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
                trailingIcon = {
                    IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                        Icon(
                            if (passwordVisible.value) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                            contentDescription = null,
                            tint = TextHint
                        )
                    }
                }
            )
            HintText("密码长度6-20位，建议不要与QQ密码相同")

            Spacer(Modifier.height(16.dp))

            // ===== 确认密码 =====
            FieldLabel("确认密码")
            // This field has no trailing icon of its own; its masking follows the toggle on the
            // password field above.
            OutlinedTextField(
                value = confirmPassword.value,
                onValueChange = { confirmPassword.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("请再次输入密码") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = styledFieldColors(),
                visualTransformation =
                    if (passwordVisible.value) VisualTransformation.None
                    else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Next
                ),
                keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) })
            )

            Spacer(Modifier.height(16.dp))

            // ===== QQ =====
            FieldLabel("QQ号")
            // Non-digit characters are dropped as the user types or pastes, so "12a34" is stored
            // as "1234".
            OutlinedTextField(
                value = qq.value,
                onValueChange = { qq.value = it.filter { c -> c.isDigit() } },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("请输入QQ号") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = styledFieldColors(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Next
                ),
                keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) })
            )
            HintText("验证码将发送至该QQ对应的QQ邮箱")

            Spacer(Modifier.height(16.dp))

            // ===== 邮箱验证码 =====
            FieldLabel("邮箱验证码")
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Input keeps digits only and at most six of them, so pasting "1234567" leaves
                // "123456".
                OutlinedTextField(
                    value = emailCode.value,
                    onValueChange = { emailCode.value = it.filter { c -> c.isDigit() }.take(6) },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("验证码") },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = styledFieldColors(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) })
                )

                // 获取验证码按钮
                Button(
                    onClick = { sendCode(context, scope, qq, isSendingCode, security, countdown) },
                    modifier = Modifier.height(56.dp),  // 与输入框高度一致
                    enabled = !isSendingCode.value && countdown.intValue == 0,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ButtonBlack,
                        contentColor = Color.White,
                        disabledContainerColor = CardGray,
                        disabledContentColor = TextHint
                    ),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp)
                ) {
                    // The button is enabled only while no send is in flight and the countdown is
                    // 0. Its content shows a spinner while sending, the remaining seconds such as
                    // "87s" during the countdown, and otherwise the request label.
                    if (isSendingCode.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text(
                            text = if (countdown.intValue > 0) "${countdown.intValue}s" else "获取验证码",
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
            HintText("如果没有收到验证码，请前往应用商店下载\"QQ邮箱\"并登录您的QQ即可查看。如果还是没有可以查看下垃圾箱。发送验证码的QQ不能是新注册的小号，如果发送失败可以换QQ尝试")

            Spacer(Modifier.height(16.dp))

            // ===== 邀请码 =====
            FieldLabel("邀请码")
            // This field ends the form: its Done action runs the same `doRegister` call as the
            // register button, with the identical argument list.
            OutlinedTextField(
                value = inviteCode.value,
                onValueChange = { inviteCode.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("请输入邀请码") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = styledFieldColors(),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    doRegister(
                        context, focusManager,
                        scope,
                        agreementChecked,
                        nickname, username, password,
                        qq, emailCode, inviteCode, confirmPassword,
                        isLoading, security, onRegisterSuccess
                    )
                })
            )
            HintText("需要邀请码才能注册，可以向已注册用户获取")

            // The policy row receives the current checkbox value, a setter for it, and a callback
            // that opens the disclaimer dialog declared near the top of this function.
            Spacer(Modifier.height(24.dp))

            // ===== 协议勾选 =====
            PolicyRow(
                agreementChecked.value,
                { agreementChecked.value = it },
                { showDisclaimer.value = true }
            )

            Spacer(Modifier.height(24.dp))

            // ===== 注册按钮：黑底白字，圆角 27dp，高 54 =====
            Button(
                onClick = {
                    doRegister(
                        context, focusManager,
                        scope,
                        agreementChecked,
                        nickname, username, password,
                        qq, emailCode, inviteCode, confirmPassword,
                        isLoading, security, onRegisterSuccess
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = !isLoading.value,
                shape = RoundedCornerShape(27.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ButtonBlack,
                    contentColor = Color.White,
                    disabledContainerColor = ButtonBlack.copy(alpha = 0.4f)
                )
            ) {
                // While `isLoading` is true the button is disabled and shows a spinner.
                // `doRegister` sets the flag before launching and clears it on every exit from its
                // coroutine.
                if (isLoading.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(
                        text = "注 册",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 4.sp
                    )
                }
            }

            Spacer(Modifier.height(24.dp))

            // ===== "已有账号？返回登录" =====
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // The login link calls `onNavigateToLogin`, which is separate from `onBack`, so
                // the caller decides how the two routes differ.
                Text(
                    text = "已有账号？",
                    color = TextSecondary,
                    fontSize = 13.sp
                )
                Spacer(Modifier.width(2.dp))
                Text(
                    text = "返回登录",
                    color = TextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { onNavigateToLogin() }
                )
            }

            Spacer(Modifier.height(32.dp))
        }

        // The footer sits in the outer column after the weighted scroll area. It therefore stays
        // fixed at the bottom while the form scrolls above it.
        DisclaimerFooter(modifier = Modifier.padding(horizontal = 32.dp, vertical = 16.dp))
    }
}

/**
 * Small secondary-colour caption placed above each input, indented 4dp to line up with the field's
 * rounded border.
 */
@Composable
private fun FieldLabel(label: String) {
    Text(
        text = label,
        color = TextSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(start = 4.dp, bottom = 8.dp)
    )
}

/**
 * Small grey helper line placed under a field. The explicit 16sp line height keeps long multi-line
 * hints, such as the verification-code one, evenly spaced.
 */
@Composable
private fun HintText(text: String) {
    Text(
        text = text,
        color = TextHint,
        fontSize = 11.sp,
        modifier = Modifier.padding(top = 4.dp, start = 4.dp),
        lineHeight = 16.sp
    )
}

/**
 * Validates the QQ number and then posts an encrypted send-code request with type 1. On a success
 * code it starts the 120-second countdown; any other result only shows a toast. `isSendingCode` is
 * set before the launch and cleared on every path, so the button cannot be pressed twice during
 * one request.
 */
private fun sendCode(
    context: Context,
    scope: CoroutineScope,
    qq: MutableState<String>,
    isSendingCode: MutableState<Boolean>,
    security: SecurityManager,
    countdown: MutableIntState
) {
    // Blank is checked first so an empty field gets its own message. The digit check then rejects
    // anything else, although the field's input filter already strips non-digits.
    if (qq.value.isBlank()) {
        Toast.makeText(context, "请输入QQ号", Toast.LENGTH_SHORT).show(); return
    }
    if (!qq.value.all { it.isDigit() }) {
        Toast.makeText(context, "QQ号必须为纯数字", Toast.LENGTH_SHORT).show(); return
    }
    // The flag is set synchronously, before the coroutine starts, so the button disables on the
    // very next recomposition.
    isSendingCode.value = true
    scope.launch {
        try {
            // `qq.value` is read when the coroutine body runs, and the map stores that string.
            // Later edits to the field do not change this request.
            val params = mapOf(
                "qq" to qq.value, "type" to 1,
                "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID,
                "device_name" to security.getDeviceName(),
                "app_version" to AppConfig.APP_VERSION
            )
            // The helper blocks the calling thread, so it is wrapped in `Dispatchers.IO`. The
            // result comes back on the scope's main thread, where the toasts are shown.
            val resp = withContext(Dispatchers.IO) {
                SecureRequestHelper.postEncryptedBlocking(
                    url = AppConfig.Api.SEND_CODE,
                    params = params,
                    options = SecureRequestHelper.Options(logTag = "register.sendCode")
                )
            }
            // A null response is reported as a decryption failure. The flag is reset here because
            // `return@launch` skips the reset at the end of the coroutine.
            if (resp == null) {
                Toast.makeText(context, "响应解密失败", Toast.LENGTH_SHORT).show()
                isSendingCode.value = false; return@launch
            }
            // Only a `Double` value is accepted as the code. A missing code, or one of another
            // type, becomes -1 and falls to the failure branch; a returned 0.0 becomes 0 and
            // counts as success.
            val code = (resp["code"] as? Double)?.toInt() ?: -1
            if (code == 0) {
                Toast.makeText(context, "验证码已发送到QQ邮箱", Toast.LENGTH_SHORT).show()
                // Starting the countdown here triggers the `LaunchedEffect` in `RegisterScreen`
                // and keeps the button disabled until the count reaches 0.
                countdown.intValue = 120
            } else {
                val msg = resp["message"] as? String ?: "发送失败"
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Exceptions from building the request or from the network call end up here. They are
            // logged through `devLog`, and the user only sees a generic long toast.
            SecurityManager.devLog("sendCode: ${e.message}")
            Toast.makeText(context, "发送失败", Toast.LENGTH_LONG).show()
        }
        // Reached after both the success and the failure branch and after a caught exception, so
        // the button leaves its spinner state in each of those cases.
        isSendingCode.value = false
    }
}

/**
 * Runs the local checks in a fixed order: agreement first, then required fields, then password
 * match. It stops at the first failure with a toast, so only one message appears per tap. It then
 * posts the form through `registerPost` and, on success, hands the session data over before
 * navigating.
 */
private fun doRegister(
    context: Context,
    focusManager: FocusManager,
    scope: CoroutineScope,
    agreementChecked: MutableState<Boolean>,
    nickname: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    qq: MutableState<String>,
    emailCode: MutableState<String>,
    inviteCode: MutableState<String>,
    confirmPassword: MutableState<String>,
    isLoading: MutableState<Boolean>,
    security: SecurityManager,
    onRegisterSuccess: () -> Unit
) {
    if (!agreementChecked.value) {
        Toast.makeText(context, "请先阅读并同意相关协议", Toast.LENGTH_SHORT).show()
        return
    }
    // `confirmPassword` is not in the blank check. A blank confirmation is still caught by the
    // equality check below, because `password` is already known to be non-blank at that point.
    if (nickname.value.isBlank() || username.value.isBlank() || password.value.isBlank() ||
        qq.value.isBlank() || emailCode.value.isBlank() || inviteCode.value.isBlank()) {
        Toast.makeText(context, "请填写完整注册信息", Toast.LENGTH_SHORT).show(); return
    }
    if (password.value != confirmPassword.value) {
        Toast.makeText(context, "两次输入的密码不一致", Toast.LENGTH_SHORT).show(); return
    }
    // Clearing focus hides the keyboard before the spinner appears.
    focusManager.clearFocus()
    // This disables the register button for the duration of the request; every path in the
    // coroutine below sets the flag back to false.
    isLoading.value = true
    scope.launch {
        try {
            val params = mapOf(
                "nickname" to nickname.value, "username" to username.value,
                "password" to password.value, "qq" to qq.value,
                "code" to emailCode.value, "invite_code" to inviteCode.value,
                "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID,
                "device_name" to security.getDeviceName(),
                "app_version" to AppConfig.APP_VERSION
            )
            // `registerPost` blocks the thread, so it runs on the IO dispatcher, just like the
            // send-code request.
            val resp = withContext(Dispatchers.IO) { registerPost(AppConfig.Api.REGISTER, params) }
            // As in `sendCode`, a null result counts as failed decryption, and the loading flag
            // must be cleared here before the early return.
            if (resp == null) {
                Toast.makeText(context, "响应解密失败", Toast.LENGTH_SHORT).show()
                isLoading.value = false; return@launch
            }
            // The code is parsed the same way as for send-code: only a `Double` of 0.0 counts as
            // success.
            val code = (resp["code"] as? Double)?.toInt() ?: -1
            if (code == 0) {
                // `data` must be a map, and its `token` entry must be a string. Either being
                // missing or of a different type sends the flow to the data-error toast instead of
                // logging the user in.
                @Suppress("UNCHECKED_CAST")
                val data = resp["data"] as? Map<String, Any?>
                val token = data?.get("token") as? String
                if (token != null && data != null) {
                    // The token and the whole `data` map are passed on unchanged.
                    // `onRegisterSuccess` runs only after that call returns.
                    UserSession.onLoginSuccess(token, data)
                    Toast.makeText(context, "注册成功", Toast.LENGTH_SHORT).show()
                    onRegisterSuccess()
                } else Toast.makeText(context, "注册数据异常", Toast.LENGTH_SHORT).show()
            } else {
                val msg = resp["message"] as? String ?: "注册失败"
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // If the exception has no message, Kotlin string interpolation inserts the text "null"
            // after the prefix.
            Toast.makeText(context, "注册失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
        // Clears the spinner after success, after a server error and after a caught exception. The
        // null-response path has already cleared it.
        isLoading.value = false
    }
}

/**
 * Thin blocking wrapper around the encrypted POST with its own log tag. It returns whatever the
 * helper returns, and callers must run it off the main thread and treat a null result as a failed
 * response.
 */
internal fun registerPost(url: String, params: Map<String, Any?>): Map<String, Any?>? {
    return SecureRequestHelper.postEncryptedBlocking(
        url = url, params = params,
        options = SecureRequestHelper.Options(logTag = "registerPost")
    )
}
