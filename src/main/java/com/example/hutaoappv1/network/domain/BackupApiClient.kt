/*
 * Fetches a fallback domain list and an optional lost-page configuration. fetch builds a JSON
 * request, wraps it with BackupCrypto.encryptToBody and sends it through postJson. It then unwraps
 * the reply's "data" field with BackupCrypto.decryptData and turns the plaintext into the data
 * classes below via parseResult. Each stage reports failure as null rather than throwing, so
 * network, crypto and parse errors all reach the caller as the same null. The shared Gson instance
 * is the only state the object holds.
 */
package com.example.hutaoappv1.network.domain

import android.content.Context
import android.os.Build
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.log.AppLogManager
import com.example.hutaoappv1.security.SecurityManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 备用域名 / lost page 获取客户端。
 * <p>
 * 调用 {@link BackupCrypto#encryptToBody} 封装 JSON，通过 POST 发送到备用域名 API，
 * 再用 {@link BackupCrypto#decryptData} 解密 + 验签。
 * <p>
 * 请求在 {@link Dispatchers#IO} 上执行。网络错误均被捕获，
 * 返回 null 而非抛出异常。
 */
object BackupApiClient {

    private const val TAG = "BackupApiClient"
    private val gson = Gson()

    /**
     * 从备用域名 API 获取备用域名列表和 lost page 配置。
     * <p>
     * 成功时返回 {@link BackupResult}；
     * 任何错误（网络、加密/解密、解析）都返回 null。
     *
     * @param context 用于获取网络类型
     * @return BackupResult，如果获取/解析/验证失败则返回 null
     */
    suspend fun fetch(context: Context): BackupResult? = withContext(Dispatchers.IO) {
        try {
            // A failing device-ID lookup falls back to an empty string instead of aborting the
            // request.
            val deviceId = runCatching { SecurityManager.getInstance().getDeviceId() }.getOrDefault("")
            val systemVersion = "Android ${Build.VERSION.RELEASE}"

            val json = JsonObject().apply {
                addProperty("action", "domains")
                // Seconds since the epoch rather than milliseconds, e.g. 1_700_000_000_123 ms is
                // sent as 1_700_000_000.
                addProperty("timestamp", System.currentTimeMillis() / 1000)
                addProperty("platform", "android")
                addProperty("app_version", AppConfig.APP_VERSION_NAME)
                addProperty("device_id", deviceId)
                add("client_info", JsonObject().apply {
                    addProperty("network", NetworkStatusChecker.networkType(context))
                    addProperty("system_version", systemVersion)
                })
            }
            val body = gson.toJson(json)

            val encrypted = BackupCrypto.encryptToBody(body)
            // postJson yields null on a non-2xx status or an I/O error, which ends fetch with null
            // here.
            val responseRaw = postJson(AppConfig.resolveUrl("http://backup-api.example/by/by.php"), encrypted)
                ?: return@withContext null

            // 解析外层 {"data": 密文}
            val outer = runCatching {
                gson.fromJson(responseRaw, JsonObject::class.java)
            }.getOrNull() ?: return@withContext null

            // A missing "data" key gives null, while a non-string value makes asString throw,
            // which the outer catch turns into null.
            val ciphertextB64 = outer.get("data")?.asString ?: return@withContext null
            val plaintext = BackupCrypto.decryptData(ciphertextB64)
            if (plaintext == null) {
                AppLogManager.w(TAG, "backup response decrypt/verify failed")
                return@withContext null
            }

            parseResult(plaintext)
        } catch (e: Exception) {
            AppLogManager.w(TAG, "backup fetch failed: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    internal fun parseResult(plainJson: String): BackupResult? {
        return try {
            val root = gson.fromJson(plainJson, JsonObject::class.java) ?: return null
            // getAsJsonObject throws if "data" is present but not an object; the catch below maps
            // that to null.
            val data = root.getAsJsonObject("data") ?: return null

            // Entries without base_url are dropped by filterNotNull, and entries with enabled
            // false are kept. A missing priority becomes Int.MAX_VALUE so the entry sorts last;
            // sortedBy is stable, so priorities [2, missing, 1] come out as [1, 2, missing].
            val backupDomains = data.getAsJsonArray("backup_domains")?.map { element ->
                val obj = element.asJsonObject
                val baseUrl = obj.get("base_url")?.asString ?: return@map null
                BackupDomain(
                    name = obj.get("name")?.asString ?: "",
                    baseUrl = DomainPool.normalize(baseUrl),
                    priority = obj.get("priority")?.asInt ?: Int.MAX_VALUE,
                    enabled = obj.get("enabled")?.asBoolean ?: false,
                    remark = obj.get("remark")?.asString ?: "",
                )
            }?.filterNotNull()?.sortedBy { it.priority } ?: emptyList()

            val lostPageObj = data.getAsJsonObject("lost_page")
            // An absent lost_page gives a null LostPage. An empty object instead gives one with
            // enabled false, the built-in default texts and empty html.
            val lostPage = if (lostPageObj != null) {
                LostPage(
                    enabled = lostPageObj.get("enabled")?.asBoolean ?: false,
                    floatingButtonText = lostPageObj.get("floating_button_text")?.asString
                        ?: "\u8fde\u63a5\u5f02\u5e38\uff0c\u70b9\u51fb\u67e5\u770b",
                    pageTitle = lostPageObj.get("page_title")?.asString
                        ?: "\u8fde\u63a5\u5f02\u5e38\u8bf4\u660e",
                    html = lostPageObj.get("html")?.asString ?: "",
                )
            } else null

            BackupResult(backupDomains, lostPage)
        } catch (e: Exception) {
            AppLogManager.w(TAG, "backup parse failed: ${e.message}")
            null
        }
    }

    internal fun postJson(url: String, body: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Connect and read each wait up to 30 seconds, so one attempt can hold an IO
                // thread for about a minute.
                connectTimeout = 30_000
                readTimeout = 30_000
                doOutput = true
            }
            // The body is written and the stream closed before responseCode is read, which is what
            // sends the request and waits for the reply.
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Error responses are not read; only the status code is logged.
            if (code !in 200..299) {
                AppLogManager.w(TAG, "backup http $code")
                null
            } else {
                conn.inputStream.bufferedReader().use { it.readText() }
            }
        } catch (e: Exception) {
            AppLogManager.w(TAG, "backup post failed: ${e.javaClass.simpleName}: ${e.message}")
            null
        } finally {
            // Runs on every path so the connection is released, and any exception from disconnect
            // is swallowed so it cannot replace the returned value.
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    // ── 解析后的数据模型 ──────────────────────────────────────────────
    data class BackupResult(
        val backupDomains: List<BackupDomain>,
        val lostPage: LostPage?,
    )

    data class BackupDomain(
        val name: String,
        val baseUrl: String,
        val priority: Int,
        val enabled: Boolean,
        val remark: String,
    )

    data class LostPage(
        val enabled: Boolean,
        val floatingButtonText: String,
        val pageTitle: String,
        val html: String,
    )
}
