/*
 * A debug screen that runs the app's security and crypto helpers from buttons and writes each
 * result into an on-screen log. Short checks run inside the click handler. Handshake, login and
 * user-info requests start as coroutines on the screen's scope. These coroutines receive the
 * screen's MutableState holders, so they write into the same log, loading flag, account fields and
 * token that the UI reads. The top-level doPost sends a text/plain POST and returns the response
 * body, an "HTTP <code>" string, or null.
 */
package com.example.hutaoappv1.ui.screens

import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.config.ProxyCompatPreferences
import com.example.hutaoappv1.security.CryptoHelper
import com.example.hutaoappv1.security.SecurityManager
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 安全层调试测试页面
 *
 * 功能：
 * 1. SO 层调用测试（密钥生成、RSA 加密、SHA256、设备指纹等）
 * 2. 握手测试（建立 AES 密钥通道）
 * 3. 登录与获取用户信息请求测试
 * 4. 实时日志输出
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SecurityTestScreen(
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // This scope belongs to the composition, so the handshake, login and user-info jobs it
    // launches are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // One pretty-printing Gson instance is remembered across recompositions and handed to both
    // runLogin and runSecurityTest.
    val gson = remember { GsonBuilder().setPrettyPrinting().create() }
    val scrollState = rememberScrollState()

    // 初始化安全管理器
    val securityManager = remember { SecurityManager.init(context) }

    // 日志文本
    val logState = remember { mutableStateOf("就绪，点击按钮开始测试\n") }
    // Reads and writes through this delegate go to logState.value. The local helpers and the
    // lifted steps that receive logState therefore append to one shared log string.
    var logText by logState

    // 账号密码
    val usernameState = remember { mutableStateOf("") }
    // Each field keeps its raw holder next to its delegate. The delegate serves the UI, and the
    // holder is what runLogin and runSecurityTest receive.
    var username by usernameState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val tokenState = remember { mutableStateOf("") }
    var token by tokenState
    val loadingState = remember { mutableStateOf(false) }
    // This composable only ever sets the flag to true. loadingState is passed to each lifted step
    // along with the other holders.
    var isLoading by loadingState

    /** 追加日志 */
    fun appendLog(text: String) {
        // Every entry is prefixed with a newline, so appending "a" to "x\n" gives "x\n\na", which
        // leaves a blank line between them.
        logText += "\n$text"
    }

    /** 添加带标题的分隔线 */
    fun divider(title: String) {
        // For example, divider("SHA256") followed by appendLog("h") produces two newlines, the
        // banner line, then a blank line, then "h". The blank line comes from the banner's
        // trailing newline plus appendLog's leading one.
        logText += "\n\n========== $title ==========\n"
    }

    // TopAppBar is marked experimental in Material3, which is why the function carries the
    // ExperimentalMaterial3Api opt-in.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "安全层调试测试",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.Default.ArrowBack,
                            contentDescription = "返回",
                            tint = MaterialTheme.colorScheme.onSurface,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                },
                actions = {
                    TextButton(onClick = { logText = "已清空\n" }) {
                        // Clearing replaces the whole log with a one-line marker rather than an
                        // empty string, so the panel never shows blank.
                        Text("清空日志", fontSize = 11.sp)
                    }
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp)
                .verticalScroll(scrollState),
            horizontalAlignment = Alignment.Start
        ) {
            // ========== SO 层测试区 ==========
            Text(
                "SO 层调用测试",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(8.dp))

            // 按钮行 1
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // These SecurityManager calls run synchronously on the main thread inside the
                // click handler, and the log updates in the same frame.
                CompactButton("设备ID", onClick = {
                    divider("获取设备指纹")
                    appendLog("device_id = ${securityManager.getDeviceId()}")
                })
                CompactButton("模拟器检测", onClick = {
                    divider("模拟器检测")
                    appendLog("是否模拟器 = ${securityManager.isEmulator()}")
                })
                CompactButton("Root检测", onClick = {
                    divider("Root 检测")
                    appendLog("是否Root = ${securityManager.isRooted()}")
                })
            }

            Spacer(modifier = Modifier.height(6.dp))

            // 按钮行 2
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                CompactButton("设备名称", onClick = {
                    divider("设备名称")
                    appendLog("名称 = ${securityManager.getDeviceName()}")
                })
                // The parenthesised line is fixed text logged after the result; it is not produced
                // by the check itself.
                CompactButton("环境安全", onClick = {
                    divider("环境安全检查")
                    appendLog("环境安全 = ${securityManager.isEnvironmentSafe()}")
                    appendLog("(检测调试器/Frida/Xposed)")
                })
                // The input is fixed, so the logged digest stays the same across runs and devices
                // and can be compared directly.
                CompactButton("SHA256", onClick = {
                    divider("SHA256 哈希测试")
                    val hash = CryptoHelper.sha256Hex("hello")
                    appendLog("sha256('hello') =\n$hash")
                })
            }

            Spacer(modifier = Modifier.height(6.dp))

            // 按钮行 3
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A null key is logged as a failure rather than thrown, which matches how the
                // other crypto buttons report results.
                CompactButton("生成AES密钥", onClick = {
                    divider("AES 密钥生成")
                    val key = CryptoHelper.generateAesKey()
                    if (key != null) {
                        appendLog("成功: ${key.size} 字节")
                        // Each byte is formatted as two lowercase hex digits, and a negative byte
                        // such as -1 prints as "ff". A 16-byte key therefore yields 32 characters.
                        appendLog("hex = ${key.joinToString("") { "%02x".format(it) }}")
                    } else {
                        appendLog("失败: 返回 null")
                    }
                })
                CompactButton("RSA加密", onClick = {
                    divider("RSA 公钥加密测试")
                    // 使用一个短测试文本验证 RSA 加密
                    val testData = "hello_rsa".toByteArray()
                    val encrypted = CryptoHelper.rsaEncrypt(testData)
                    if (encrypted != null) {
                        appendLog("成功: ${encrypted.size} 字节")
                        val b64 = Base64.encodeToString(encrypted, Base64.NO_WRAP)
                        // Only the first 60 Base64 characters are shown. The "..." is appended
                        // even when the output is shorter than that.
                        appendLog("b64 = ${b64.take(60)}...")
                    } else {
                        appendLog("失败: 返回 null")
                    }
                })
                CompactButton("混淆编解码", onClick = {
                    divider("混淆编码/解码 往返测试")
                    val original = """{"test":"hello","num":42}"""
                    val encoded = CryptoHelper.obfuscateEncode(original)
                    appendLog("编码结果 -> ${encoded?.take(60)}...")
                    val decoded = encoded?.let { CryptoHelper.obfuscateDecode(it) }
                    appendLog("解码结果 -> $decoded")
                    appendLog("往返一致 = ${original == decoded}")
                })
            }

            Spacer(modifier = Modifier.height(16.dp))
            HorizontalDivider()
            Spacer(modifier = Modifier.height(16.dp))

            // ========== 握手测试区 ==========
            Text(
                "握手测试",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(8.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // This only inspects the stored key state and makes no network call.
                CompactButton("密钥状态", onClick = {
                    divider("密钥状态检查")
                    appendLog("是否需要握手 = ${securityManager.needsHandshake()}")
                    val aesKey = securityManager.getAesKey()
                    appendLog("已有AES密钥 = ${aesKey != null}")
                    if (aesKey != null) {
                        appendLog("密钥长度 = ${aesKey.size} 字节")
                    }
                })
                // The loading flag is raised and the URL is logged before the coroutine starts, so
                // the log shows the target even if the request never completes.
                CompactButton("执行握手", onClick = {
                    isLoading = true
                    divider("执行握手")
                    appendLog("正在连接 ${AppConfig.handshakeUrl} ...")

                    scope.launch {
                        // The handshake step receives the log and loading holders, not the
                        // delegates, so it can update the screen's state from inside the
                        // coroutine.
                        runHandshakeCheck(securityManager, logState, loadingState)
                    }
                }, primary = true)
                // After the key is cleared, needsHandshake is logged again so the change in key
                // state is visible straight away.
                CompactButton("清除密钥", onClick = {
                    divider("清除密钥")
                    securityManager.clearKey()
                    appendLog("密钥已清除")
                    appendLog("是否需要握手 = ${securityManager.needsHandshake()}")
                })
            }

            Spacer(modifier = Modifier.height(16.dp))
            HorizontalDivider()
            Spacer(modifier = Modifier.height(16.dp))

            // ========== 登录测试区 ==========
            Text(
                "登录测试",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(8.dp))

            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("用户名") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )

            Spacer(modifier = Modifier.height(8.dp))

            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("密码") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )

            Spacer(modifier = Modifier.height(8.dp))

            Button(
                onClick = {
                    if (username.isBlank() || password.isBlank()) {
                        appendLog("\n[!] 请输入用户名和密码")
                        return@Button
                    }
                    isLoading = true
                    divider("登录测试")
                    appendLog("用户名 = $username")

                    scope.launch {
                        // The username, password and token holders are passed raw, so the login
                        // step can read the typed account and store the token it obtains.
                        runLogin(securityManager, gson, logState, loadingState, usernameState, passwordState, tokenState)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(12.dp),
                enabled = !isLoading,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF1A1A1A)
                )
            ) {
                // While any lifted step holds the flag, both request buttons swap their label for
                // a spinner.
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("登录测试")
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
            HorizontalDivider()
            Spacer(modifier = Modifier.height(16.dp))

            // ========== 获取用户信息测试区 ==========
            Text(
                "获取用户信息",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(8.dp))

            // Only the first 16 characters of the token are shown, followed by "...". An empty
            // token shows a prompt to log in first.
            Text(
                "Token: ${if (token.isNotEmpty()) "${token.take(16)}..." else "（空，请先登录）"}",
                color = Color.Gray,
                fontSize = 12.sp
            )

            Spacer(modifier = Modifier.height(8.dp))

            Button(
                onClick = {
                    if (token.isEmpty()) {
                        appendLog("\n[!] 没有 Token，请先登录")
                        return@Button
                    }
                    isLoading = true
                    divider("获取用户信息")

                    scope.launch {
                        // Besides the log and loading holders, this step gets the token holder so
                        // it can read the current token.
                        runSecurityTest(securityManager, gson, logState, loadingState, tokenState)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(12.dp),
                enabled = !isLoading && token.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF2E7D32)
                )
            ) {
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("获取用户信息")
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
            HorizontalDivider()
            Spacer(modifier = Modifier.height(16.dp))

            Text(
                "日志输出",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(8.dp))

            // 日志面板
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 200.dp, max = 400.dp)
                    .background(Color(0xFF1A1A1A), RoundedCornerShape(12.dp))
                    .padding(12.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // The log box sits inside the outer vertically scrolling column. Its heightIn cap
                // of 400dp gives its own verticalScroll a bounded height, so the two scrolls in
                // the same direction can coexist.
                Text(
                    text = logText,
                    color = Color(0xFF00FF41),
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 16.sp
                )
            }

            // Bottom space keeps the log panel clear of the screen edge when the page is scrolled
            // to the end.
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}

/** 执行 POST 请求，失败返回 null */
internal fun doPost(url: String, body: String): String? {
    // This call blocks the calling thread for up to the connect and read timeouts. Android rejects
    // network I/O on the main thread, so it has to be called from a background dispatcher.
    return try {
        // The path goes through AppConfig.resolveUrl before the connection is opened, so callers
        // pass the same value they would log.
        val conn = URL(AppConfig.resolveUrl(url)).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "text/plain")
        // Proxy settings are applied before any timeout or output call. Request properties must be
        // set before the connection is established, which happens here when outputStream is first
        // requested.
        ProxyCompatPreferences.applyTo(conn)
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        conn.doOutput = true
        // toByteArray uses UTF-8, and use closes the stream once the body is written.
        conn.outputStream.use { it.write(body.toByteArray()) }
        // Only status 200 returns the body. Any other status comes back as a non-null string such
        // as "HTTP 404", so callers can tell it from a body only by its content.
        if (conn.responseCode == 200) {
            conn.inputStream.bufferedReader().use { it.readText() }
        } else {
            "HTTP ${conn.responseCode}"
        }
    } catch (e: Exception) {
        // Any exception, including a timeout, an unreachable host or a malformed URL, is reported
        // as null.
        null
    }
}

/** The lifted test steps' POST: [doPost] under the name and parameters they call it by. */
internal fun sendEncryptedPostRequest(endpoint: String, payload: String): String? = doPost(endpoint, payload)

// The lifted test steps (runHandshakeCheck, runLogin, runSecurityTest) share the screen's state
// through these: a log line, the loading flag, the typed account and the token they keep.
internal fun appendLog(logText: MutableState<String>, text: String) {
    // This is the same format as the screen's local appendLog, written straight to the holder, so
    // lines from the lifted steps and from button clicks interleave in one log.
    logText.value += "\n$text"
}

/**
 * logMessage is an alias for appendLog with identical output.
 */
internal fun logMessage(logText: MutableState<String>, text: String) = appendLog(logText, text)

/**
 * Writing the holder recomposes the screen. This re-enables or disables both request buttons and
 * swaps the spinner back.
 */
internal fun setLoading(isLoading: MutableState<Boolean>, loading: Boolean) {
    isLoading.value = loading
}

/**
 * This returns the text as typed, without trimming. The screen checks only for blank input before
 * launching login.
 */
internal fun usernameValue(username: MutableState<String>): String = username.value

internal fun passwordValue(password: MutableState<String>): String = password.value

/**
 * Setting the token updates the user-info button's enabled state and the truncated token line on
 * the next recomposition.
 */
internal fun setToken(token: MutableState<String>, value: String) {
    token.value = value
}

// ==================== 辅助组件 ====================

/**
 * 紧凑按钮组件
 */
@Composable
private fun CompactButton(
    text: String,
    primary: Boolean = false,
    onClick: () -> Unit
) {
    // The fixed 36dp height and zero vertical padding keep three buttons on one row. The primary
    // flag only changes the container colour.
    Button(
        onClick = onClick,
        modifier = Modifier.height(36.dp),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (primary) Color(0xFF1565C0) else Color(0xFF424242)
        ),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
    ) {
        // The label is set at 11sp so longer Chinese labels still fit inside the compact height.
        Text(text, fontSize = 11.sp)
    }
}
