/*
 * Keeps an app-private rolling text log under filesDir/app_logs, records uncaught crashes there,
 * and bundles the logs with this process's logcat for upload. init must run first: it creates the
 * directory, prunes old files, opens a timestamped runtime file, puts a crash handler in front of
 * the existing default handler, then writes a start banner. Until then write, collectLogs,
 * clearUploadedLogs and getLogSizeKb return without effect. Each line append takes the object's
 * lock, checks whether to switch to a new file, prunes, and appends. collectLogs merges file text
 * with logcat and keeps the newest 1MB, after which clearUploadedLogs deletes the older files and
 * empties the current one.
 */
package com.example.hutaoappv1.log

import android.content.Context
import android.os.Build
import android.os.Process
import android.util.Log
import com.example.hutaoappv1.config.AppConfig
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 应用内文件日志管理器
 *
 * 功能：
 * 1. 捕获未处理的崩溃日志
 * 2. 写入应用内部存储 filesDir/app_logs/
 * 3. 支持滚动切割，防止磁盘撑爆
 * 4. 提供日志收集接口
 */
object AppLogManager {

    private const val LOG_DIR = "app_logs"
    private const val LOG_FILE_PREFIX = "runtime_"
    private const val LOG_FILE_EXT = ".log"
    private const val TAG = "AppLogManager"

    /**
     * SimpleDateFormat is not thread-safe, so every call to dateFormat.format is made while
     * holding the lock on this object.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
    /**
     * File names are precise only to the second; if a name already exists, createNewFile leaves
     * that file as it is and it becomes the current file again.
     */
    private val fileDateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())

    /**
     * Gates every public entry point; it is set only after the directory, the file and the crash
     * handler are in place.
     */
    private var initialized = false
    /**
     * Stays null until createNewLogFile runs; writers return silently while it is null.
     */
    private var currentLogFile: File? = null
    private lateinit var logDir: File

    // 保存原有的全局异常处理器，崩溃写入后继续交给它处理
    private var defaultUncaughtHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * 初始化文件日志管理器
     */
    fun init(context: Context) {
        // A repeated init returns here, so the crash handler is not wrapped around itself a second
        // time.
        if (initialized) return

        logDir = File(context.applicationContext.filesDir, LOG_DIR)
        if (!logDir.exists()) {
            logDir.mkdirs()
        }

        // 启动前清理旧日志
        rotateIfNeeded()

        // 创建新的运行期日志文件
        if (currentLogFile == null) {
            createNewLogFile()
        }

        // 设置全局异常捕获
        defaultUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The crash is written to the file first, then passed on, so whatever the previous handler
        // did still happens after the log is on disk.
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            writeCrashLog(thread, ex)
            // 不拦截，让原处理器正常继续
            defaultUncaughtHandler?.uncaughtException(thread, ex)
        }

        // This is set before the banner and the first line, because write() drops everything while
        // the flag is false.
        initialized = true

        // 记录启动标记
        writeSystemInfo(context)
        i(TAG, "Log system initialized")
    }

    // ==================== 日志写入 ====================

    fun i(tag: String, message: String) { write("I", tag, message) }
    fun w(tag: String, message: String) { write("W", tag, message) }
    fun e(tag: String, message: String, throwable: Throwable? = null) {
        // The stack trace follows a newline, so only the first line of an error entry carries the
        // time and tag prefix.
        val fullMsg = if (throwable != null) "$message\n${getStackTrace(throwable)}" else message
        write("E", tag, fullMsg)
    }

    private fun write(level: String, tag: String, message: String) {
        if (!initialized) return
        synchronized(this) {
            val now = dateFormat.format(Date())
            // Line layout: "<time> <pid>-<threadId> <level>/<tag>: <message>".
            val line = "$now ${Process.myPid()}-${Thread.currentThread().id} $level/$tag: $message\n"
            try {
                // The size check happens before each append, so once the file reaches 512KB the
                // next line goes into a fresh file.
                rotateIfNeeded()
                // Returning here also leaves the synchronized block and releases the lock.
                val file = currentLogFile ?: return
                val fos = FileOutputStream(file, true)
                fos.use {
                    it.write(line.toByteArray(Charsets.UTF_8))
                    it.flush()
                }
            } catch (e: Exception) {
                // 文件日志失败自身不再写日志，避免递归
                Log.e(TAG, "Failed to write log", e)
            }
        }
    }

    /**
     * Runs on the crashing thread; the text is built outside the lock, which is taken only for the
     * shared date formatter.
     */
    private fun writeCrashLog(thread: Thread, throwable: Throwable) {
        val crashMsg = buildString {
            appendLine("========== CRASH ==========")
            appendLine("Time: ${synchronized(this@AppLogManager) { dateFormat.format(Date()) }}")
            appendLine("Thread: ${thread.name} (id=${thread.id})")
            appendLine("Exception: ${throwable.javaClass.name}")
            appendLine("Message: ${throwable.message}")
            appendLine("StackTrace:")
            appendLine(getStackTrace(throwable))
            appendLine("===========================")
        }
        writeRaw(crashMsg)
    }

    private fun writeSystemInfo(context: Context) {
        val info = buildString {
            appendLine("========== APP START ==========")
            appendLine("Time: ${synchronized(this@AppLogManager) { dateFormat.format(Date()) }}")
            appendLine("App Version: ${AppConfig.APP_VERSION}")
            appendLine("Package: ${context.packageName}")
            appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            appendLine("ABI: ${Build.SUPPORTED_ABIS.joinToString()}")
            appendLine("===============================")
        }
        writeRaw(info)
    }

    /**
     * Unlike write(), this checks neither initialized nor size, so a crash or banner block always
     * lands whole in the current file.
     */
    private fun writeRaw(text: String) {
        synchronized(this) {
            try {
                val file = currentLogFile ?: return
                val fos = FileOutputStream(file, true)
                fos.use {
                    it.write(text.toByteArray(Charsets.UTF_8))
                    it.flush()
                }
            } catch (e: Exception) {
                Log.e(TAG, "writeRaw failed", e)
            }
        }
    }

    // ==================== 日志管理 ====================

    /**
     * 日志轮转：当前文件超过 512KB 切割
     * 日志总大小超过 2MB 时删除最旧的文件
     */
    private fun rotateIfNeeded() {
        val file = currentLogFile
        // 512 * 1024 = 524288 bytes.
        if (file != null && file.exists() && file.length() >= 512 * 1024) {
            createNewLogFile()
        }
        cleanOldLogs()
    }

    private fun createNewLogFile() {
        if (!logDir.exists()) logDir.mkdirs()
        val fileName = "$LOG_FILE_PREFIX${fileDateFormat.format(Date())}$LOG_FILE_EXT"
        val file = File(logDir, fileName)
        file.parentFile?.mkdirs()
        file.createNewFile()
        currentLogFile = file
    }

    private fun cleanOldLogs() {
        val files = logDir.listFiles { f ->
            f.name.startsWith(LOG_FILE_PREFIX) && f.name.endsWith(LOG_FILE_EXT)
        } ?: return
        var totalSize = 0L
        // Sizes add up from the newest file backwards, and each file whose running total passes
        // 2097152 bytes is deleted. Deleted sizes still count, so every file older than it goes
        // too. Example: newest 600KB, then 900KB, then 700KB gives 600, 1500, 2200KB; only the
        // third is removed.
        for (f in files.sortedByDescending { it.lastModified() }) {
            totalSize += f.length()
            if (totalSize > 2 * 1024 * 1024) { // 2MB 上限
                f.delete()
            }
        }
    }

    // ==================== 日志收集 ====================

    /**
     * 收集全部日志并返回字节数组（用于日志上传）
     *
     * 同时包含：
     * 1. 应用运行日志文件（app_logs/runtime_*.log）
     * 2. Android 系统日志（logcat）
     *
     * 大小限制：总计不超过 1MB
     */
    @Throws(IOException::class)
    fun collectLogs(): ByteArray? {
        if (!initialized) return null

        // 1. 收集应用运行日志文件（约 1MB 限额）
        val fileLogs = collectFileLogs(1024 * 1024)

        // 2. 收集 Android 系统日志
        val logcatOutput = captureLogcat()

        // 3. 合并
        val combined = buildString {
            // Section headers appear only for sources that produced text.
            if (!fileLogs.isNullOrEmpty()) {
                appendLine("======== RUNTIME LOG FILE ========")
                append(fileLogs)
            }
            if (!logcatOutput.isNullOrEmpty()) {
                appendLine()
                appendLine()
                appendLine("======== ANDROID LOGCAT (本进程最近约 800 条) ========")
                append(logcatOutput)
            }
        }

        // Null means there is nothing to upload: no file content and no logcat output.
        if (combined.isBlank()) return null
        val bytes = combined.toByteArray(StandardCharsets.UTF_8)
        return if (bytes.size > 1024 * 1024) {
            // 裁剪为最新 1MB（保留尾部）
            bytes.copyOfRange(bytes.size - 1024 * 1024, bytes.size)
        } else {
            bytes
        }
    }

    /**
     * 收集运行日志文件内容（有大小限制）
     */
    @Throws(IOException::class)
    private fun collectFileLogs(maxBytes: Long): StringBuilder? {
        // Files are read newest first and each is placed before those already read, so the output
        // stays in time order. The loop stops only after the total reaches maxBytes, so the last
        // file read can push the result past the cap; the 1MB tail trim in collectLogs bounds the
        // final size.
        val files = logDir.listFiles { f ->
            f.name.startsWith(LOG_FILE_PREFIX) && f.name.endsWith(LOG_FILE_EXT)
        } ?: return null

        val sortedFiles = files.sortedByDescending { it.lastModified() }
        if (sortedFiles.isEmpty()) return null

        val collected = StringBuilder()
        var totalSize = 0L
        for (f in sortedFiles) {
            if (totalSize >= maxBytes) break
            val content = f.readText()
            collected.insert(0, content)
            // The byte count comes from the text as UTF-8, not from File.length.
            totalSize += content.toByteArray(StandardCharsets.UTF_8).size
        }
        return collected
    }

    /**
     * 捕获 Android 系统日志（仅本进程，最近 800 条）
     */
    private fun captureLogcat(): String? {
        return try {
            val pid = Process.myPid()
            // -d dumps the buffer and exits, --pid keeps only this process, -t 800 limits it to
            // the last 800 lines, and threadtime adds the time, pid and tid to each line.
            val cmd = listOf("logcat", "-d", "-v", "threadtime", "--pid", pid.toString(), "-t", "800")
            val process = ProcessBuilder(cmd)
                .redirectErrorStream(true)
                .start()
            val reader = process.inputStream.bufferedReader(Charsets.UTF_8)
            // This blocks until logcat closes its output; with -d that happens once the dump ends.
            val output = reader.readText()
            process.destroy()
            if (output.isBlank()) null else output
        } catch (e: Exception) {
            Log.w(TAG, "captureLogcat failed (some devices restrict this)", e)
            null
        }
    }

    /**
     * 上传成功后清理已上传的旧日志（保留当前文件）
     */
    @Throws(IOException::class)
    fun clearUploadedLogs() {
        if (!initialized) return
        // The i() call below takes this same monitor again, which is allowed because JVM monitors
        // are reentrant.
        synchronized(this) {
            val files = logDir.listFiles { f ->
                f.name.startsWith(LOG_FILE_PREFIX) && f.name.endsWith(LOG_FILE_EXT)
            } ?: return

            for (f in files.sortedBy { it.lastModified() }) {
                // The match is by absolute path, so the open runtime file is kept and only
                // emptied.
                if (f.absolutePath != currentLogFile?.absolutePath) {
                    f.delete()
                }
            }

            // 清空当前文件
            currentLogFile?.writeText("")
            // After the wipe, the current file starts with this single line.
            i(TAG, "Logs cleared after upload")
        }
    }

    /**
     * 获取当前日志文件总大小（KB）
     */
    fun getLogSizeKb(): Long {
        if (!initialized) return 0
        val files = logDir.listFiles { f ->
            f.name.startsWith(LOG_FILE_PREFIX) && f.name.endsWith(LOG_FILE_EXT)
        } ?: return 0
        var total = 0L
        for (f in files) total += f.length()
        // Integer division drops the remainder, so 1535 bytes reports 1 and anything under 1024
        // reports 0.
        return total / 1024
    }

    private fun getStackTrace(throwable: Throwable): String {
        val sw = StringWriter()
        // printStackTrace includes the "Caused by" chain and suppressed exceptions, not just the
        // top frames.
        throwable.printStackTrace(PrintWriter(sw))
        return sw.toString()
    }
}
