/*
 * Holds the app's fixed settings as constants, plus a few computed properties that read other
 * state on every access. The site and merchant ids come from the current session, and the local
 * override is read from a system property each time, so both can change while the app runs.
 * resolveUrl keeps a URL as it is unless the override is set; in that case the domain manager
 * rewrites its base. The endpoint paths are joined to a base by plain string concatenation, so the
 * base must end with a slash. The intervals are products in milliseconds, for example 24 * 60 * 60
 * * 1000 = 86,400,000 for the update postponement.
 */
package com.example.hutaoappv1.config

import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.network.domain.ApiDomainManager

/**
 * 应用级配置对象
 * 集中管理网络请求、日志、安全、更新与广告等配置项
 */
object AppConfig {
    /** 统一 HTTP 超时（秒） */
    const val HTTP_CONNECT_TIMEOUT_SEC: Long = 30L
    /**
     * The connect, read and write timeouts are in seconds, unlike the millisecond intervals
     * further down.
     */
    const val HTTP_READ_TIMEOUT_SEC: Long = 30L
    const val HTTP_WRITE_TIMEOUT_SEC: Long = 30L

    /** 默认站点 ID */
    const val DEFAULT_SITE_ID: Int = 1

    // ======== 业务：默认 merchantId ========
    const val DEFAULT_MERCHANT_ID: Int = 0

    // ======== 业务：当前生效的站点/商户 ID（来自 UserSession）========
    val SITE_ID: Int get() = UserSession.effectiveSiteId
    /**
     * Like SITE_ID, each read asks the session again instead of caching a value.
     */
    val MERCHANT_ID: Int get() = UserSession.effectiveMerchantId

    // ================== 核心应用配置 ==================
    /** API 基础地址 */
    const val BASE_URL: String = "http://203.0.113.10:54726/"

    /**
     * 本机服务器地址（系统属性 hutao.api.base，例如 http://127.0.0.1:8080/）。
     * 设置后域名池只用它，绕过域名池的地址也改指向它；未设置时使用本文件写定的地址。
     */
    val API_BASE_OVERRIDE: String?
        get() = System.getProperty("hutao.api.base")?.takeIf { it.isNotBlank() }

    /** 绕过域名池的地址：设置了 [API_BASE_OVERRIDE] 时换成它的 scheme://host:port */
    fun resolveUrl(url: String): String =
        API_BASE_OVERRIDE?.let { ApiDomainManager.replaceBase(url, it) } ?: url

    /** 账号接口地址 */
    object Api {
        /**
         * Being compile-time constants, these always start with BASE_URL; they point at the
         * override only when passed through resolveUrl.
         */
        const val REGISTER: String = "${BASE_URL}api/app/an/a/api/register.php"
        const val SEND_CODE: String = "${BASE_URL}api/app/an/a/api/sendemail.php"
    }

    /** 握手接口路径 */
    const val HANDSHAKE_PATH: String = "api/app/an/a/api/get_notice.php"

    /** 版本检测接口路径 */
    const val CHECK_VERSION_PATH: String = "api/app/an/a/api/check_version.php"

    /** 日志上传接口路径 */
    const val LOG_UPLOAD_PATH: String = "api/app/an/a/api/upload_log.php"

    /** 探活接口路径 */
    const val PING_PATH: String = "ping.php"

    /** 探活接口期望的响应体 */
    const val PING_EXPECTED_BODY: String = "1"

    /**
     * 握手 URL
     */
    val handshakeUrl: String get() = "$BASE_URL$HANDSHAKE_PATH"

    /** 调试模式开关 */
    const val DEBUG_MODE: Boolean = false

    /** 开发模式下的日志开关 */
    const val DEV_LOG: Boolean = false

    /**
     * 仅开发模式生效：解密后日志是否输出完整明文。
     * - true：打印完整明文（仅建议在 DEV_LOG + 主动排查时开启）
     * - false：仅打印摘要/协议错误，避免大段明文反复刷屏
     */
    const val DEV_LOG_PRINT_FULL_DECRYPT_PLAINTEXT: Boolean = false

    // 单条解密明文打印上限（字符数）
    // 仅在 DEV_LOG 下生效；超过上限则截断，避免日志过载。
    const val DEV_LOG_DECRYPT_PLAINTEXT_MAX_CHARS: Int = 800

    /** 调试键名 */
    const val DEBUG_KEY: String = "H"

    // ================== 应用版本信息 ==================
    /** 应用版本名称 */
    val APP_VERSION_NAME: String get() = "3.1.3"

    /** 应用版本号 */
    val APP_VERSION_CODE: Int get() = 313

    // ================== 版本检测配置 ==================
    /** 检测版本的 URL */
    val checkVersionUrl: String get() =
        "$BASE_URL$CHECK_VERSION_PATH"

    // ================== 公告/版本轮询配置 ==================
    /** 未读公告检测间隔（10秒） */
    const val NOTICE_UNREAD_POLL_INTERVAL_MS: Long = 10_000L

    // ================== 日志大小配置 ==================

    // 日志总大小上限
    const val LOG_TOTAL_MAX_BYTES: Long = 2 * 1024 * 1024L

    // 单个日志文件上限
    const val LOG_SINGLE_FILE_MAX_BYTES: Long = 512 * 1024L

    // 单次上传大小上限
    const val LOG_UPLOAD_MAX_BYTES: Long = 1024 * 1024L

    // ================== 构建信息 ==================
    // 注意：
    // - APP_VERSION   = 版本名称
    // - APP_BUILD_CODE = 构建号
    val APP_VERSION: String get() = APP_VERSION_NAME
    /**
     * The build number is separate from APP_VERSION_CODE, here 43 against 313, and APP_VERSION
     * simply repeats the version name.
     */
    val APP_BUILD_CODE: Int get() = 43

    // ================== 广告配置 ==================
    /** 聚合广告 AppId */
    const val AD_APP_ID: String = "YOUR_AD_APP_ID"

    /** 激励视频广告位 ID（固定值） */
    const val AD_REWARD_PID: String = "YOUR_AD_REWARD_PID"

    /** 内置兜底 API 域名 */
    val BUILTIN_API_DOMAINS: List<String> = listOf(
        "http://203.0.113.10:4/",
        "http://203.0.113.10:44335/",
        "http://203.0.113.10:5/",
        "http://203.0.113.10:55576/",
        "http://203.0.113.20:56593/",
        "http://203.0.113.20:5/",
        "http://203.0.113.20:62543/",
        "http://203.0.113.20:6/"
    )

    // ================== 后备 API 冷切配置 ==================
    /** 后备 API URL */
    const val BACKUP_API_URL = "http://backup.example/by/by.php"

    /**
     * 后备 API 固定密钥
     * ⚠️ 请妥善保管，不可提交到公开代码仓库
     */
    const val BACKUP_FIXED_SECRET = "YOUR_BACKUP_FIXED_SECRET"

    /** 后备 API 限流时间窗口（1小时） */
    const val BACKUP_WINDOW_MS = 60 * 60 * 1000L

    /** 后备 API 请求最小间隔（30秒） */
    const val BACKUP_THROTTLE_MS = 30 * 1000L

    /** 连通性检测 URL（第三方可达兜底） */
    const val CONNECTIVITY_CHECK_URL = "https://baidu.com"

    /** 域名巡检间隔（10分钟） */
    const val DOMAIN_PROBE_INTERVAL_MS: Long = 10 * 60 * 1000L

    // ================== DebugFragment 开发者面板配置 ==================
    /**
     * DebugFragment（开发者信息面板）开关。
     *
     * - true  ：显示开发者面板
     * - false ：隐藏开发者面板
     */
    const val DOMAIN_DEBUG_PANEL: Boolean = false

    /** 密钥强制刷新间隔（3小时） */
    const val KEY_REFRESH_INTERVAL_MS: Long = 3 * 60 * 60 * 1000L

    /** 域名探活请求超时时间（毫秒），用于测试域名可达性 */
    const val PROBE_TIMEOUT_MS: Int = 3000

    // ================== 首页版本更新提示配置 ==================
    /** 版本更新延后时间（24小时 = 86400000ms） */
    const val UPDATE_POSTPONE_DURATION_MS: Long = 24 * 60 * 60 * 1000L

    // ================== 版本轮询配置 ==================
    /** 版本检测轮询间隔（30秒） */
    const val VERSION_CHECK_POLL_INTERVAL_MS: Long = 30_000L
}
