/*
 * Checks whether a server is alive by requesting its ping.php on the IO dispatcher, timing the
 * attempt and turning every exception into a failed result. probeAll starts one probe per domain
 * at once and gathers the results into a map.
 */
package com.example.hutaoappv1.network.domain

import com.example.hutaoappv1.config.ProxyCompatPreferences
import com.example.hutaoappv1.log.AppLogManager
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * 单域名健康探测。
 *
 * 命中条件：URL 拼成 `<domain>/ping.php`，HTTP 200 + body trim 后等于 "1"。
 *
 * @param baseUrl 调用方可能传「带协议 + 尾斜杠」也可能「裸域名」，本对象内部归一化
 * @return [ProbeResult]：ok=false 表示探测失败（含 ping 返回值不是 "1"），latencyMs 为花在本次探测的总耗时毫秒
 */
object HealthProber {

    private const val TAG = "HealthProber"

    suspend fun probe(baseUrl: String, timeoutMs: Int = 3000): ProbeResult = withContext(Dispatchers.IO) {
        val url = DomainPool.normalize(baseUrl) + "ping.php"
        // The clock starts before the connection opens, so latency covers connect, read and
        // failure time alike.
        val start = System.currentTimeMillis()
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // Both timeouts apply per phase, so a slow host can take up to about twice
                // timeoutMs before failing.
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                // Proxy settings must be applied before responseCode, which opens the connection.
                ProxyCompatPreferences.applyTo(this)
            }
            val code = conn.responseCode
            val body = if (code in 200..299) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                // Reading the error body is best-effort: a missing stream or a failed read gives
                // null.
                runCatching { conn.errorStream?.bufferedReader()?.use { it.readText() } }.getOrNull()
            }
            // A 204 with body "1" still fails because only 200 counts, while "1\n" passes because
            // of trim.
            val ok = code == 200 && body?.trim() == "1"
            ProbeResult(ok = ok, latencyMs = System.currentTimeMillis() - start)
        } catch (e: Exception) {
            AppLogManager.i(TAG, "probe fail $url: ${e.javaClass.simpleName}: ${e.message}")
            ProbeResult(ok = false, latencyMs = System.currentTimeMillis() - start)
        } finally {
            // Wrapped so that cleanup never throws out of finally.
            runCatching { conn?.disconnect() }
        }
    }

    /**
     * 并发探测多个域名（每个独立超时）。返回 domain → ProbeResult 的 Map。
     *
     * 用 [coroutineScope] + [awaitAll] 等待全部结果；probe() 内部捕获 Exception 后返回 ok=false。
     */
    suspend fun probeAll(domains: List<String>, timeoutMs: Int = 3000): Map<String, ProbeResult> = coroutineScope {
        // An empty list gives an empty map, and for duplicate domains toMap keeps the result
        // listed last.
        domains.map { domain ->
            async { domain to probe(domain, timeoutMs) }
        }.awaitAll().toMap()
    }
}
