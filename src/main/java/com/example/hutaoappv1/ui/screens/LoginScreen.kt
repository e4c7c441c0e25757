/*
 * Renders the login form and sends its credentials through an encrypted request channel with one
 * retry. LoginScreen keeps all form state in remembered MutableState objects seeded from
 * UserSession and passes those objects, not their values, to doLogin. doLogin validates them, sets
 * isLoading and launches a coroutine that builds the payload and calls loginWithSecurityRetry.
 * That function runs doRequest, which does a handshake when needed, encrypts, POSTs on the IO
 * dispatcher through loginPost and decrypts. If the first attempt yields null, it clears the key,
 * handshakes again and tries once more. Only a reply with code 0 and a token stores the session
 * and calls onLoginSuccess; every other outcome ends in a Toast.
 */
package com.example.hutaoappv1.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.config.ProxyCompatPreferences
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecurityManager
import com.example.hutaoappv1.ui.theme.TextHint
import com.example.hutaoappv1.ui.theme.TextPrimary
import com.example.hutaoappv1.ui.theme.TextSecondary
import com.example.hutaoappv1.ui.theme.buttonBlack
import com.example.hutaoappv1.ui.theme.textHint
import com.example.hutaoappv1.ui.theme.textPrimary
import com.example.hutaoappv1.ui.theme.textSecondary
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun LoginScreen(
    onBack: () -> Unit,
    onLoginSuccess: () -> Unit,
    onSecondary: () -> Unit = {},
    onForgotPassword: () -> Unit = {},
    onDisclaimerClick: () -> Unit = {}
) {
    // The scope comes from rememberCoroutineScope, so it is cancelled when this screen leaves
    // composition. That also cancels any login coroutine that doLogin launched in it.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // remember keeps one SecurityManager reference across recompositions, so the same instance
    // holds the key state between doLogin calls.
    val securityManager = remember { SecurityManager.getInstance() }

    // Each field is seeded from UserSession only on first composition. Later changes to
    // UserSession do not reach these states, and remember does not keep them across configuration
    // changes.
    val username = remember { mutableStateOf(UserSession.savedUsername) }
    val password = remember { mutableStateOf(UserSession.savedPassword) }
    val passwordVisible = remember { mutableStateOf(false) }
    val rememberPassword = remember { mutableStateOf(UserSession.rememberPassword) }
    // agreed always starts false, so the user must tick the policy box or accept the dialog on
    // every visit before doLogin proceeds.
    val agreed = remember { mutableStateOf(false) }
    val showDisclaimer = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }

    // The dialog is part of the composition only while showDisclaimer is true. Declining hides it
    // and leaves agreed unchanged; agreeing sets agreed and hides it.
    if (showDisclaimer.value) {
        DisclaimerDialog(onDismiss = { showDisclaimer.value = false }, onAgree = {
            agreed.value = true
            showDisclaimer.value = false
        })
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .navigationBarsPadding()
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {
                focusManager.clearFocus()
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
            IconButton(onClick = onBack) { BackIcon() }
        }

        // weight(1f) gives this column only the height left after the back bar and the footer. The
        // footer therefore stays at the bottom while the form scrolls inside.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.height(40.dp))
            Text(text = "欢迎回来", fontSize = 26.sp, fontWeight = FontWeight.Bold, color = textPrimary, modifier = Modifier.align(Alignment.CenterHorizontally))
            Spacer(modifier = Modifier.height(6.dp))
            Text(text = "登录以享受专属阅读体验", fontSize = 14.sp, color = textSecondary, modifier = Modifier.align(Alignment.CenterHorizontally))
            Spacer(modifier = Modifier.height(40.dp))

            Text(text = "用户名", fontSize = 13.sp, color = textSecondary, fontWeight = FontWeight.Medium, modifier = Modifier.padding(start = 4.dp, bottom = 8.dp))
            // ImeAction.Next with moveFocus(Down) sends the keyboard's next key to the password
            // field, the next focusable below.
            OutlinedTextField(
                value = username.value,
                onValueChange = { username.value = it },
                placeholder = { UsernamePlaceholder() },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth(),
                colors = styledFieldColors()
            )

            Spacer(modifier = Modifier.height(6.dp))
            Text(text = "用户名就是你注册时的QQ，如果忘记密码可以找回", fontSize = 12.sp, color = textHint, modifier = Modifier.padding(start = 4.dp))
            Spacer(modifier = Modifier.height(18.dp))

            Text(text = "密码", fontSize = 13.sp, color = textSecondary, fontWeight = FontWeight.Medium, modifier = Modifier.padding(start = 4.dp, bottom = 8.dp))
            // The trailing icon flips passwordVisible, which swaps the visualTransformation
            // between masked and plain. The keyboard's Done key runs the same doLogin call as the
            // button.
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                placeholder = { PasswordPlaceholder() },
                trailingIcon = { IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) { Icon(if (passwordVisible.value) Icons.Filled.Visibility else Icons.Filled.VisibilityOff, contentDescription = null, tint = textHint) } },
                visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { doLogin(context, focusManager, scope, agreed, username, password, isLoading, securityManager, onLoginSuccess, rememberPassword) }),
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth(),
                colors = styledFieldColors()
            )

            Spacer(modifier = Modifier.height(14.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                val remInteraction = remember { MutableInteractionSource() }
                // The whole checkbox-plus-label row toggles rememberPassword, and the Checkbox
                // also writes the value it reports. Both paths touch the same state, so a tap on
                // either gives the same result.
                Row(
                    modifier = Modifier.clickable(indication = null, interactionSource = remInteraction) {
                        rememberPassword.value = !rememberPassword.value
                    },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Checkbox(checked = rememberPassword.value, onCheckedChange = { rememberPassword.value = it }, modifier = Modifier.size(22.dp), colors = CheckboxDefaults.colors(checkedColor = textPrimary, uncheckedColor = textHint))
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(text = "记住密码", fontSize = 13.sp, color = textSecondary)
                }
                Text(text = "忘记密码？", fontSize = 13.sp, color = textPrimary, fontWeight = FontWeight.Medium, modifier = Modifier.clickable { onForgotPassword() })
            }

            Spacer(modifier = Modifier.height(28.dp))
            // Ticking the box sets agreed directly. Tapping the policy text opens the dialog,
            // whose agree button is the other way to set it.
            PolicyRow(checked = agreed.value, onCheckedChange = { agreed.value = it }, onDisclaimerClick = { showDisclaimer.value = true })

            Spacer(modifier = Modifier.height(24.dp))
            // While isLoading is true the button is disabled and drawn at 40% alpha, so it cannot
            // start a second login.
            Button(
                onClick = { doLogin(context, focusManager, scope, agreed, username, password, isLoading, securityManager, onLoginSuccess, rememberPassword) },
                enabled = !isLoading.value,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(27.dp),
                colors = ButtonDefaults.buttonColors(containerColor = buttonBlack, contentColor = Color.White, disabledContainerColor = buttonBlack.copy(alpha = 0.4f))
            ) {
                // The spinner replaces the label for the whole time isLoading is true, which keeps
                // the button the same size.
                if (isLoading.value) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text(text = "登 录", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 4.sp)
                }
            }

            Spacer(modifier = Modifier.height(24.dp))
            Text(text = "没有账号？立即注册", fontSize = 13.sp, color = textPrimary, fontWeight = FontWeight.Medium, modifier = Modifier.align(Alignment.CenterHorizontally).clickable { onSecondary() })
            Spacer(modifier = Modifier.height(32.dp))
        }

        // The footer forwards taps to the caller's onDisclaimerClick, not to showDisclaimer. It
        // therefore does not open this screen's dialog.
        DisclaimerFooter(modifier = Modifier.padding(horizontal = 32.dp, vertical = 16.dp), onClick = onDisclaimerClick)
    }
}

/**
 * Both text fields share these colors. Only the borders, the container fill and the cursor are
 * set; every other color keeps the Material default.
 */
@Composable
fun styledFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = textPrimary,
    unfocusedBorderColor = Color(0xFFE8E8E8),
    focusedContainerColor = Color(0xFFFAFAFA),
    unfocusedContainerColor = Color(0xFFFAFAFA),
    cursorColor = textPrimary
)

/**
 * PolicyRow holds no state of its own. The caller owns checked and gets every change back through
 * onCheckedChange.
 */
@Composable
fun PolicyRow(checked: Boolean, onCheckedChange: (Boolean) -> Unit, onDisclaimerClick: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // Top alignment plus 1dp of top padding keeps the checkbox beside the first line when the
        // policy text wraps.
        Checkbox(checked = checked, onCheckedChange = onCheckedChange, modifier = Modifier.size(22.dp).padding(top = 1.dp), colors = CheckboxDefaults.colors(checkedColor = textPrimary, uncheckedColor = textHint))
        Spacer(modifier = Modifier.width(8.dp))
        // The whole string is built from styled spans in one Text. The three bracketed titles
        // differ only in color and weight, and the last one is drawn in red.
        val annotated = buildAnnotatedString {
            withStyle(SpanStyle(color = textSecondary, fontSize = 12.sp)) { append("我已阅读并同意 ") }
            withStyle(SpanStyle(color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium)) { append("《用户协议》") }
            withStyle(SpanStyle(color = textSecondary, fontSize = 12.sp)) { append(" ") }
            withStyle(SpanStyle(color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium)) { append("《隐私政策》") }
            withStyle(SpanStyle(color = textSecondary, fontSize = 12.sp)) { append(" ") }
            withStyle(SpanStyle(color = Color(0xFFE53935), fontSize = 12.sp, fontWeight = FontWeight.Medium)) { append("《免责声明》") }
        }
        // The click covers the entire text, so tapping any title or the plain words calls the same
        // onDisclaimerClick. No span has its own link.
        Text(text = annotated, modifier = Modifier.clickable(indication = null, interactionSource = remember { MutableInteractionSource() }, onClick = onDisclaimerClick), lineHeight = 18.sp)
    }
}

@Composable
fun DisclaimerFooter(modifier: Modifier = Modifier, onClick: () -> Unit = {}) {
    // The footer is one Text of three spans. Only the middle span is red, but the click target is
    // the full text.
    val annotated = buildAnnotatedString {
        withStyle(SpanStyle(color = textHint, fontSize = 11.sp)) { append("本站内容来源于公开网络，如涉及侵权，请") }
        withStyle(SpanStyle(color = Color(0xFFE53935), fontSize = 11.sp, fontWeight = FontWeight.Medium)) { append("点击此处投诉") }
        withStyle(SpanStyle(color = textHint, fontSize = 11.sp)) { append("，我们会第一时间删除") }
    }
    Text(text = annotated, modifier = modifier.fillMaxWidth().clickable(onClick = onClick), textAlign = TextAlign.Center, lineHeight = 18.sp)
}

/**
 * A tap outside the dialog, the back key and the decline button all call onDismiss. Only the
 * confirm button calls onAgree.
 */
@Composable
fun DisclaimerDialog(onDismiss: () -> Unit, onAgree: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { DisclaimerTitle() },
        text = { DisclaimerText() },
        confirmButton = { Button(onClick = onAgree, shape = RoundedCornerShape(20.dp), colors = ButtonDefaults.buttonColors(containerColor = buttonBlack)) { DisclaimerAgreeLabel() } },
        dismissButton = { TextButton(onClick = onDismiss) { DisclaimerDismissLabel() } },
        shape = RoundedCornerShape(20.dp),
        containerColor = Color.White
    )
}

// The back icon, the field placeholders and the disclaimer dialog's fixed pieces.

/**
 * contentDescription gives screen readers a label for the icon-only back control.
 */
@Composable
private fun BackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = TextPrimary)
}

/**
 * This placeholder is shown only while the field is empty. TextHint sets it apart from typed
 * text.
 */
@Composable
private fun UsernamePlaceholder() {
    Text("用户名/账号/QQ", color = TextHint, fontSize = 14.sp)
}

@Composable
private fun PasswordPlaceholder() {
    Text("请输入密码", color = TextHint, fontSize = 14.sp)
}

/**
 * The RowScope receiver limits this to Row-based slots such as button content. The text is not
 * colored, so it takes the slot's content color.
 */
@Composable
private fun RowScope.DisclaimerAgreeLabel() {
    Text("我已阅读并同意", fontSize = 14.sp)
}

/**
 * Gray TextSecondary makes the decline choice look secondary.
 */
@Composable
private fun RowScope.DisclaimerDismissLabel() {
    Text("不同意", color = TextSecondary, fontSize = 14.sp)
}

/**
 * At 18sp bold, this title stands out above the 13sp body.
 */
@Composable
private fun DisclaimerTitle() {
    Text("免责声明", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

// Scrollable disclaimer text
@Composable
private fun DisclaimerText() {
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        // The 13sp text on 20sp line height adds about 7sp between lines. "\n\n" puts a blank
        // line between numbered clauses. verticalScroll lets the text scroll when it is taller
        // than the dialog.
        Text(
            "1. 本应用所有小说内容均来源于互联网公开资源，仅供个人学习、研究和欣赏之用。\n\n2. 本应用不存储任何小说内容，所有内容均由第三方网站提供，本应用仅提供信息检索和阅读便利。\n\n3. 如果相关内容侵犯了您的合法权益（包括但不限于版权），请及时联系我们，我们将在收到通知后第一时间删除相关内容。\n\n4. 本应用不对内容的准确性、完整性、合法性作任何保证，用户在使用过程中如因内容问题产生的任何纠纷或损失，本应用不承担任何责任。\n\n5. 用户使用本应用即视为理解并接受上述免责条款。如不同意，请立即停止使用并卸载本应用。\n\n6. 本声明最终解释权归本应用所有。",
            color = TextSecondary,
            fontSize = 13.sp,
            lineHeight = 20.sp
        )
    }
}

// ── Login logic with security handshake + retry ──────────────────────────

private fun doLogin(
    context: android.content.Context,
    focusManager: FocusManager,
    scope: CoroutineScope,
    agreed: MutableState<Boolean>,
    username: MutableState<String>,
    password: MutableState<String>,
    isLoading: MutableState<Boolean>,
    securityManager: SecurityManager,
    onLoginSuccess: () -> Unit,
    rememberPassword: MutableState<Boolean>
) {
    // The checks run in this order: agreement, username, password. The first one that fails shows
    // its Toast and returns before focus or isLoading change. isBlank rejects whitespace-only
    // input, but the values are sent untrimmed.
    if (!agreed.value) {
        Toast.makeText(context, "请先阅读并同意相关协议", Toast.LENGTH_SHORT).show()
        return
    }
    if (username.value.isBlank()) {
        Toast.makeText(context, "请输入用户名", Toast.LENGTH_SHORT).show()
        return
    }
    if (password.value.isBlank()) {
        Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show()
        return
    }

    focusManager.clearFocus()
    // isLoading is set before launch, so the button disables in the same frame as the tap.
    isLoading.value = true

    // username.value and password.value are read when the map is built inside the coroutine, right
    // at launch. The Toasts and state writes run on the scope's own dispatcher; only the HTTP call
    // moves to IO.
    scope.launch {
        try {
            val businessData = mapOf(
                "username" to username.value,
                "password" to password.value,
                "device_name" to securityManager.getDeviceName(),
                "app_version" to AppConfig.APP_VERSION
            )

            // AppConfig.resolveUrl maps the fixed endpoint to the address actually used. The same
            // URL is used for both attempts.
            val result = loginWithSecurityRetry(
                securityManager = securityManager,
                url = AppConfig.resolveUrl("http://203.0.113.10:54726/api/app/an/a/api/login.php"),
                businessData = businessData
            )

            // A null result covers every failure in the chain after the retry: a failed handshake,
            // failed encryption, a non-200 status, a network exception or a failed decryption.
            if (result == null) {
                Toast.makeText(context, "网络异常，请重试", Toast.LENGTH_SHORT).show()
            } else {
                // Only a Double is accepted for code. For example, 0.0 becomes 0 and counts as
                // success, 1.0 becomes 1 and shows the server's message, and a missing value or
                // the string "0" becomes -1.
                val code = (result["code"] as? Double)?.toInt() ?: -1
                val message = result["message"] as? String ?: "未知错误"

                if (code == 0) {
                    @Suppress("UNCHECKED_CAST")
                    val data = result["data"] as? Map<String, Any>
                    val token = data?.get("token") as? String
                    if (token != null && data != null) {
                        // The session is stored before the credentials are saved or cleared, and
                        // both happen before navigation through onLoginSuccess.
                        UserSession.onLoginSuccess(token, data)
                        // 根据“记住密码”决定是否保存凭据
                        if (rememberPassword.value) {
                            UserSession.saveCredentials(username.value, password.value)
                        } else {
                            UserSession.clearCredentials()
                        }
                        Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show()
                        onLoginSuccess()
                    } else {
                        Toast.makeText(context, "登录数据异常", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            Toast.makeText(context, "登录失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
        // This line sits outside try/catch, so isLoading goes back to false after success, a
        // server error or a caught exception alike.
        isLoading.value = false
    }
}

/**
 * doRequest runs at most twice. Any null from the first attempt triggers the retry, not only a key
 * problem. For example, an HTTP 500 leads to clearKey, a new handshake and a resend of the same
 * payload.
 */
private suspend fun loginWithSecurityRetry(
    securityManager: SecurityManager,
    url: String,
    businessData: Map<String, Any>
): Map<String, Any>? {
    val result = doRequest(securityManager, businessData, url)
    if (result != null) return result

    SecurityManager.devLog("loginWithSecurityRetry: first attempt failed, refreshing key")
    securityManager.clearKey()
    val handshakeResult = securityManager.performHandshake()
    // If the fresh handshake fails, the second request is skipped and the caller sees null.
    if (!handshakeResult.success) return null

    return doRequest(securityManager, businessData, url)
}

private suspend fun doRequest(
    securityManager: SecurityManager,
    businessData: Map<String, Any>,
    url: String
): Map<String, Any>? {
    // A handshake happens here only when needsHandshake reports one is needed. On the retry path
    // the handshake has already been done by the caller just before.
    if (securityManager.needsHandshake()) {
        val result = securityManager.performHandshake()
        if (!result.success) return null
    }
    // If encryption returns null, nothing is sent.
    val encrypted = securityManager.encryptRequest(businessData) ?: return null
    // withContext(Dispatchers.IO) keeps the blocking connection off the caller's thread. A null
    // response body ends the attempt with null.
    val responseBody = withContext(Dispatchers.IO) { loginPost(url, encrypted) } ?: return null
    return securityManager.decryptResponse(responseBody)
}

/**
 * Returns the response body only for status 200. Every other status and every exception becomes
 * null, so no exception reaches doRequest.
 */
private fun loginPost(url: String, body: String): String? {
    return try {
        // The method, headers, proxy setting, timeouts and doOutput must all be set before the
        // output stream is opened, because opening it starts the connection.
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "text/plain")
            ProxyCompatPreferences.applyTo(this)
            // The limits are 15 s to connect and 15 s per blocking read. One attempt can therefore
            // wait well over 15 s, and a retried login can wait about twice that.
            connectTimeout = 15000
            readTimeout = 15000
            doOutput = true
        }
        // The encrypted payload is written as UTF-8 bytes, and use closes the stream, which
        // completes the request body.
        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        // Reading responseCode blocks until the status line arrives. A timeout here is caught
        // below and returns null.
        val code = connection.responseCode
        SecurityManager.devLog("loginPost: $url -> HTTP $code")
        if (code == 200) {
            connection.inputStream.bufferedReader().use { it.readText() }
        } else {
            // Log the first 300 chars of the error body
            val errorBody = try {
                // errorStream can be null, which the safe calls handle. take(300) caps the logged
                // text, and a failure while reading it becomes null, so this path still returns
                // null.
                connection.errorStream?.bufferedReader()?.use { it.readText().take(300) }
            } catch (e: Exception) {
                null
            }
            SecurityManager.devLog("loginPost: errorBody=$errorBody")
            null
        }
    } catch (e: Exception) {
        SecurityManager.devLog("loginPost: ${e.javaClass.simpleName}: ${e.message}")
        null
    }
}
