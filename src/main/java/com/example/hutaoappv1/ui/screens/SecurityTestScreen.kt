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
@Composable
fun SecurityTestScreen(
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Built once and kept across recompositions. Pretty printing affects only what toJson writes
    // and does not change how fromJson reads.
    val gson = remember { GsonBuilder().setPrettyPrinting().create() }
    val scrollState = rememberScrollState()

    // 初始化安全管理器
    val securityManager = remember { SecurityManager.init(context) }

    // 日志文本
    var logText by remember { mutableStateOf("就绪，点击按钮开始测试\n") }

    // 账号密码
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var token by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }

    /** 追加日志 */
    fun appendLog(text: String) {
        // logText is Compose state, so each append recomposes the log panel. Newlines go before
        // each entry, so the text never ends with a trailing blank line.
        logText += "\n$text"
    }

    /** 添加带标题的分隔线 */
    fun divider(title: String) {
        // The blank lines before the banner keep separate test runs apart in the log.
        logText += "\n\n========== $title ==========\n"
    }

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
                CompactButton("设备ID", onClick = {
                    divider("获取设备指纹")
                    appendLog("device_id = ${securityManager.deviceId}")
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
                    appendLog("名称 = ${securityManager.deviceName}")
                })
                CompactButton("环境安全", onClick = {
                    divider("环境安全检查")
                    appendLog("环境安全 = ${securityManager.isEnvironmentSafe()}")
                    appendLog("(检测调试器/Frida/Xposed)")
                })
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
                CompactButton("生成AES密钥", onClick = {
                    divider("AES 密钥生成")
                    val key = CryptoHelper.generateAesKey()
                    if (key != null) {
                        appendLog("成功: ${key.size} 字节")
                        // Each byte becomes two lowercase hex digits, and Formatter treats a
                        // negative Byte as unsigned. So a 16-byte key prints as 32 characters, and
                        // the byte -1 prints as "ff".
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
                        // NO_WRAP keeps the Base64 text on one line. Only the first 60 characters
                        // are shown, as a preview.
                        appendLog("b64 = ${b64.take(60)}...")
                    } else {
                        appendLog("失败: 返回 null")
                    }
                })
                CompactButton("混淆编解码", onClick = {
                    divider("混淆编码/解码 往返测试")
                    val original = """{"test":"hello","num":42}"""
                    val encoded = CryptoHelper.obfuscateEncode(original)
                    appendLog("编码结果 -> ${encoded.take(60)}...")
                    val decoded = CryptoHelper.obfuscateDecode(encoded)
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
                CompactButton("密钥状态", onClick = {
                    divider("密钥状态检查")
                    appendLog("是否需要握手 = ${securityManager.needsHandshake()}")
                    val aesKey = securityManager.aesKey
                    appendLog("已有AES密钥 = ${aesKey != null}")
                    if (aesKey != null) {
                        appendLog("密钥长度 = ${aesKey.size} 字节")
                    }
                })
                // This button is not disabled while isLoading is true, so it can start a second
                // handshake while another request is still running.
                CompactButton("执行握手", onClick = {
                    isLoading = true
                    divider("执行握手")
                    appendLog("正在连接 ${AppConfig.handshakeUrl} ...")

                    scope.launch {
                        // ensureHandshake is called from the composition's coroutine scope. The
                        // coroutine is cancelled if the screen leaves composition before it
                        // finishes.
                        val success = securityManager.ensureHandshake()
                        if (success) {
                            appendLog("  握手成功! AES 密钥已建立")
                            // The fallback of 0 covers the case where aesKey is still null after a
                            // reported success.
                            val keyLen = securityManager.aesKey?.size ?: 0
                            appendLog("  密钥长度 = $keyLen 字节")
                            // 检查混淆密钥是否被激活
                            val obfActive = securityManager.isObfuscationActive()
                            appendLog("  混淆密钥是否激活 = $obfActive")
                        } else {
                            appendLog("  握手失败! (retry_count=${securityManager.retryCount})")
                            appendLog("  请检查服务器是否运行于 ${AppConfig.handshakeUrl}")
                        }
                        // isLoading is reset on both branches. The login and user-info buttons are
                        // disabled until this line runs.
                        isLoading = false
                    }
                }, primary = true)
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
                        // 1. 确保握手
                        appendLog("  检查握手状态...")
                        val hs = securityManager.ensureHandshake()
                        appendLog("  握手状态 = ${if (hs) "已就绪" else "失败"}")

                        // Every early return in this coroutine clears isLoading first. Without
                        // that, both request buttons would stay disabled.
                        if (!hs) {
                            appendLog("  握手失败，无法加密登录")
                            isLoading = false
                            return@launch
                        }

                        // 2. 构造加密登录请求
                        val loginPayload = mapOf(
                            "username" to username,
                            "password" to password
                        )
                        // Gson turns the map into {"username":...,"password":...}, so quotes and
                        // other special characters in the input are escaped.
                        val jsonStr = gson.toJson(loginPayload)

                        // 使用原始加密（非混淆模式）
                        val encrypted = securityManager.encryptRaw(jsonStr)
                        if (encrypted == null) {
                            appendLog("  加密失败，请检查 AES 密钥")
                            isLoading = false
                            return@launch
                        }
                        appendLog("  原始加密完成: ${encrypted.length} 字节")

                        // 3. 发送请求
                        val result = withContext(Dispatchers.IO) { doPost(AppConfig.LOGIN_URL, encrypted) }
                        // null means doPost caught an exception, such as a connection failure, a
                        // timeout or a bad URL.
                        if (result == null) {
                            appendLog("  网络请求失败")
                        } else if (result.startsWith("Server error:") || result.startsWith("HTTP ")) {
                            appendLog("  请求失败: $result")
                        } else {
                            // 4. 尝试解密响应
                            val dec = securityManager.decrypt(result.trim())
                            if (dec != null) {
                                appendLog("  解密成功 -> $dec")
                                // 尝试解析出 token
                                try {
                                    // The response has two layers. The outer JSON is decrypted
                                    // first, and its "data" field is a string that needs a second
                                    // decrypt.
                                    val map = gson.fromJson<Map<String, Any>>(dec, object : TypeToken<Map<String, Any>>() {}.type)
                                    val data = map["data"]
                                    // If data is missing or is not a string, it is read as a plain
                                    // response and only "message" is shown.
                                    if (data is String) {
                                        val dataDec = securityManager.decrypt(data)
                                        if (dataDec != null) {
                                            val dataMap = gson.fromJson<Map<String, Any>>(dataDec, object : TypeToken<Map<String, Any>>() {}.type)
                                            // A missing or null token is read as "". Then the
                                            // decrypted data is logged instead, cut to 120
                                            // characters.
                                            val t = dataMap["token"]?.toString() ?: ""
                                            if (t.isNotEmpty()) {
                                                // token is Compose state. Setting it enables the
                                                // user-info button and updates the Token line.
                                                token = t
                                                // Only the first 16 characters of the token are
                                                // logged.
                                                appendLog("  登录成功! Token = ${t.take(16)}...")
                                            } else {
                                                appendLog("  登录响应: ${dataDec.take(120)}")
                                            }
                                        } else {
                                            appendLog("  data 解密失败")
                                        }
                                    } else {
                                        val msg = map["message"]?.toString() ?: ""
                                        appendLog("  登录结果: $msg")
                                    }
                                } catch (e: Exception) {
                                    appendLog("  JSON 解析失败: ${e.message}")
                                }
                            } else {
                                appendLog("  解密失败 (返回 null)")
                                // The raw response is shortened to 80 characters for the log.
                                appendLog("  原始响应: ${result.take(80)}...")
                            }
                        }
                        isLoading = false
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(12.dp),
                enabled = !isLoading,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF1A1A1A)
                )
            ) {
                // isLoading is shared, so both request buttons show the spinner during either
                // request.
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

            // The label shows at most 16 characters of the token, or a hint while the token is
            // empty.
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
                        val hs = securityManager.ensureHandshake()
                        appendLog("  握手状态 = ${if (hs) "已就绪" else "失败"}")
                        if (!hs) {
                            appendLog("  握手失败，无法加密请求")
                            isLoading = false
                            return@launch
                        }

                        // The token is put into the JSON text directly, without Gson escaping.
                        val encrypted = securityManager.encryptAndObfuscate("""{"token":"$token"}""")
                        if (encrypted == null) {
                            appendLog("  加密失败")
                            isLoading = false
                            return@launch
                        }

                        val result = withContext(Dispatchers.IO) { doPost(AppConfig.GET_USER_INFO_URL, encrypted) }
                        if (result == null) {
                            appendLog("  网络请求失败")
                        } else if (result.startsWith("Server error:") || result.startsWith("HTTP ")) {
                            appendLog("  请求失败: $result")
                        } else {
                            val dec = securityManager.decrypt(result.trim())
                            if (dec != null) {
                                appendLog("  解密成功 -> $dec")
                                try {
                                    val map = gson.fromJson<Map<String, Any>>(dec, object : TypeToken<Map<String, Any>>() {}.type)
                                    val data = map["data"]
                                    if (data is String) {
                                        val dataDec = securityManager.decrypt(data)
                                        if (dataDec != null) {
                                            val dataMap = gson.fromJson<Map<String, Any>>(dataDec, object : TypeToken<Map<String, Any>>() {}.type)
                                            val uname = dataMap["username"]?.toString() ?: "未知"
                                            // Gson reads every JSON number in a Map<String, Any>
                                            // as a Double. So 12.0 becomes 12, the string "12"
                                            // becomes 12, and a value that is not a number becomes
                                            // 0.
                                            val coins = dataMap["hutao_coins"]?.let { v ->
                                                when (v) {
                                                    is Double -> v.toInt()
                                                    else -> v.toString().toIntOrNull() ?: 0
                                                }
                                            } ?: 0
                                            // The fingerprint is cut to its first 16 characters
                                            // before it is logged.
                                            val fp = dataMap["fingerprint"]?.toString()?.take(16) ?: "未知"
                                            appendLog("  用户名 = $uname")
                                            appendLog("  胡桃币 = $coins")
                                            appendLog("  指纹 = $fp")
                                        } else {
                                            appendLog("  data 解密失败")
                                        }
                                    } else {
                                        val msg = map["message"]?.toString() ?: ""
                                        appendLog("  返回: $msg")
                                    }
                                } catch (e: Exception) {
                                    appendLog("  JSON 解析失败: ${e.message}")
                                }
                            } else {
                                appendLog("  解密失败")
                                appendLog("  原始响应: ${result.take(80)}...")
                            }
                        }
                        isLoading = false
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
                Text(
                    text = logText,
                    color = Color(0xFF00FF41),
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 16.sp
                )
            }

            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}

/** 执行 POST 请求，失败返回 null */
private fun doPost(url: String, body: String): String? {
    return try {
        // The cast holds only for http and https URLs. Any other scheme throws, and the catch
        // returns null.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "text/plain")
        // The proxy settings are applied before outputStream is opened, because opening it
        // connects the request. Properties set after that point are ignored.
        ProxyCompatPreferences.applyTo(conn)
        // Connect and read timeouts are each 15 seconds. When either runs out, the exception is
        // caught and null is returned.
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        conn.doOutput = true
        // Kotlin's toByteArray encodes in UTF-8. use closes the stream, which completes the
        // request body.
        conn.outputStream.use { it.write(body.toByteArray()) }
        // Only status 200 is a success. Any other code, including other 2xx codes, returns the
        // text "HTTP <code>" (for example "HTTP 500"), which callers check with startsWith.
        if (conn.responseCode == 200) {
            conn.inputStream.bufferedReader().use { it.readText() }
        } else {
            "HTTP ${conn.responseCode}"
        }
    } catch (e: Exception) {
        null
    }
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
    // The buttons have a fixed 36dp height and no vertical padding, so the 11sp label fits inside.
    Button(
        onClick = onClick,
        modifier = Modifier.height(36.dp),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (primary) Color(0xFF1565C0) else Color(0xFF424242)
        ),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
    ) {
        Text(text, fontSize = 11.sp)
    }
}
