/*
 * Uploads the app's collected logs to the server as a multipart/form-data POST, running on the IO
 * dispatcher. Logs come from AppLogManager, and the URL is passed through AppConfig.resolveUrl.
 * The body carries three parts: the log file, the app version and a device description. The JSON
 * reply is parsed with Gson, and the stored logs are cleared only when the reply's code is 0.
 * Every outcome, including exceptions, comes back as a LogUploadResult instead of a throw.
 */
package com.example.hutaoappv1.log

import android.os.Build
import android.util.Log
import com.example.hutaoappv1.config.AppConfig
import com.google.gson.Gson
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 日志上传工具
 */
object LogUploader {

    private const val TAG = "LogUploader"

    /**
     * 上传日志到服务器
     * @return 上传结果，成功时包含日志ID
     */
    suspend fun upload(): LogUploadResult = withContext(Dispatchers.IO) {
        try {
            // 1. 收集日志
            val logData = AppLogManager.collectLogs()
            // Null or zero-byte logs return early, before any connection is opened.
            if (logData == null || logData.isEmpty()) {
                return@withContext LogUploadResult(false, null, "没有可上传的日志")
            }

            // Integer division truncates, so 1500 bytes is logged as 1KB and anything under 1024
            // bytes as 0KB.
            val logSizeKB = logData.size / 1024
            AppLogManager.i(TAG, "Uploading logs: ${logSizeKB}KB")

            // 2. 构建 multipart 请求
            val boundary = "----LogUpload${UUID.randomUUID().toString().replace("-", "")}"
            val url = URL(AppConfig.resolveUrl("http://203.0.113.10:54726/api/app/an/a/api/upload_log.php"))
            // Timeouts are in milliseconds, giving 30 s to connect and 60 s to read; doOutput lets
            // the body be written through outputStream.
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                connectTimeout = 30000
                readTimeout = 60000
                doOutput = true
            }

            // 3. 写入 multipart 数据
            DataOutputStream(connection.outputStream).use { out ->
                // log_file 字段
                out.writeBytes("--$boundary\r\n")
                out.writeBytes("Content-Disposition: form-data; name=\"log_file\"; filename=\"app_log.txt\"\r\n")
                out.writeBytes("Content-Type: text/plain\r\n\r\n")
                // The raw log bytes are written unchanged, and the following CRLF ends this part
                // before the next boundary line.
                out.write(logData)
                out.writeBytes("\r\n")

                // app_version 字段
                out.writeBytes("--$boundary\r\n")
                out.writeBytes("Content-Disposition: form-data; name=\"app_version\"\r\n\r\n")
                // writeBytes writes only the low eight bits of each char, so these text fields are
                // sent as single-byte text.
                out.writeBytes(AppConfig.APP_VERSION)
                out.writeBytes("\r\n")

                // device_info 字段
                out.writeBytes("--$boundary\r\n")
                out.writeBytes("Content-Disposition: form-data; name=\"device_info\"\r\n\r\n")
                out.writeBytes("${Build.MANUFACTURER} ${Build.MODEL} Android ${Build.VERSION.RELEASE}")
                out.writeBytes("\r\n")

                // 结束
                out.writeBytes("--$boundary--\r\n")
                // The boundary followed by "--" closes the multipart body, and use closes the
                // stream afterwards.
                out.flush()
            }

            // 4. 读取响应
            val responseCode = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return@withContext LogUploadResult(false, null, "服务器错误: $responseCode")
            }

            val responseText = connection.inputStream.bufferedReader().use { it.readText() }
            
            // 5. 解析响应
            val response = Gson().fromJson(responseText, Map::class.java)
            // Gson reads JSON numbers in an untyped Map as Double, so a code of 0 arrives as 0.0;
            // a missing or non-numeric code becomes -1 and counts as a failure.
            val code = (response["code"] as? Double)?.toInt() ?: -1
            
            // Only code 0 clears the uploaded logs, so a rejected upload keeps them for a later
            // attempt.
            if (code == 0) {
                val data = response["data"] as? Map<*, *>
                // A missing log_id still counts as success and yields an empty string.
                val logId = data?.get("log_id")?.toString() ?: ""
                
                // 6. 上传成功后，清理已上传的日志
                AppLogManager.clearUploadedLogs()
                
                AppLogManager.i(TAG, "Upload success, log_id=$logId")
                LogUploadResult(true, logId, "上传成功")
            } else {
                val message = response["message"]?.toString() ?: "上传失败"
                LogUploadResult(false, null, message)
            }

        } catch (e: Exception) {
            // Network, IO and JSON parsing errors all end here, so the caller always gets a result
            // whose message includes the exception text.
            Log.e(TAG, "Upload failed", e)
            LogUploadResult(false, null, "上传异常: ${e.message}")
        }
    }
}
