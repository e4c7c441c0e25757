/*
 * Tracks which API origin requests should use and switches between three modes: a bundled domain
 * list, a one-hour list of pushed backup domains, and a lost state. init loads the builtin pool,
 * restores saved health and backup state from SharedPreferences, then starts a network callback,
 * an immediate probe and a ten-minute probe loop. Callers take an origin from nextBaseUrl, rewrite
 * request URLs with replaceBase, and call reportFailure when a request fails, which disables that
 * domain and reprobes it. After each full builtin probe the mode is re-evaluated and
 * FallbackCoordinator may be triggered. Every visible state change bumps revision so observers can
 * refresh.
 */
package com.example.hutaoappv1.network.domain

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.log.AppLogManager
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 胡桃应用API域名管理器（单例）
 *
 * 内置域名：App 自带，挂掉/恢复只清状态不删除。
 * 备用域名：下发后 1 小时窗口内使用。
 *
 * 模式：BUILTIN（正常）→ BACKUP（使用下发的备用域名）→ LOST（全部不可用）
 */
object ApiDomainManager {

    private const val TAG = "ApiDomainManager"

    /** 后台常规轮询内置域名间隔（毫秒） */
    private const val BUILTIN_PROBE_INTERVAL_MS = 600_000L

    /** 备用域名窗口时长（毫秒） */
    private const val BACKUP_WINDOW_MS = 3_600_000L

    /**
     * Set only in init; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    /**
     * SupervisorJob keeps one failed probe or fallback coroutine from cancelling the others
     * launched here.
     */
    internal val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ===== 状态 =====
    enum class RunMode { BUILTIN, BACKUP, LOST }

    internal val builtinPool = DomainPool()
    internal val backupPool = DomainPool()

    private val _mode = MutableStateFlow(RunMode.BUILTIN)

    /** 当前模式 */
    val mode: StateFlow<RunMode> = _mode.asStateFlow()

    /**
     * A counter that only grows; observers watch it to re-read pool and mode state rather than
     * diffing the pools.
     */
    private val _revision = MutableStateFlow(0L)

    /** 域名状态版本号 */
    val revision: StateFlow<Long> = _revision.asStateFlow()

    /**
     * Backs backupWindowExpiresAt, where 0 means no backup window is active.
     */
    private val _manualLockUntil = MutableStateFlow(0L)

    /** The backup window's end as a flow, for the debug panel's remaining lock time. */
    val manualLockUntil: StateFlow<Long> = _manualLockUntil.asStateFlow()

    /** 备用域名窗口到期时间（毫秒时间戳），0 表示无下发 */
    var backupWindowExpiresAt: Long
        get() = _manualLockUntil.value
        /**
         * Writes through to the flow, so every window change, including the reset to 0, reaches
         * manualLockUntil collectors.
         */
        private set(value) {
            _manualLockUntil.value = value
        }

    /**
     * Lazy so the file is opened only after init has set appContext.
     */
    private val prefs: SharedPreferences by lazy {
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /** 匹配 URL 的 scheme://host[:port] 部分 */
    private val ORIGIN_REGEX = Regex("^[a-zA-Z][a-zA-Z0-9+.\\-]*://[^/]+")

    /**
     * 单次初始化
     */
    @Volatile
    private var initialized = false

    fun init (context: Context) {
        // Unlocked fast path; @Volatile makes a completed init visible to other threads.
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            appContext = context.applicationContext
            // An override replaces the whole bundled list with that single domain.
            builtinPool.setDomains(AppConfig.API_BASE_OVERRIDE?.let { listOf(it) } ?: AppConfig.BUILTIN_API_DOMAINS)
            // Must follow setDomains, because restoring disables entries that already exist in
            // builtinPool.
            restorePersistedState()
            initialized = true
        }
        // Only the caller that set initialized gets here, so the callback, first probe and loop
        // start once.
        registerNetworkCallback()
        scope.launch { probeBuiltinAll() }
        startProbeLoop()
    }

    internal fun context(): Context = appContext

    /**
     * 获取当前模式
     */
    internal fun currentMode(): RunMode = _mode.value

    /**
     * 按当前模式从域名池取下一个可用基础URL
     * 如果所有域名都不可用则返回 null
     */
    fun nextBaseUrl(excluding: Set<String> = emptySet()): String? {
        // In BACKUP the backup pool is tried before builtin; in LOST builtin is tried before
        // backup. excluding lets a caller skip origins it has already tried. Returns null only
        // when neither pool yields a domain.
        return when (_mode.value) {
            RunMode.BUILTIN -> builtinPool.next(excluding)
            RunMode.BACKUP -> backupPool.next(excluding) ?: builtinPool.next(excluding)
            RunMode.LOST -> builtinPool.next(excluding) ?: backupPool.next(excluding)
        }
    }

    /**
     * 把 rawUrl 中的 origin 替换为 [baseUrl] 的 scheme://host[:port]
     * 保留 rawUrl 的路径与查询部分不变
     */
    fun replaceBase(rawUrl: String, baseUrl: String): String {
        return try {
            val baseUri = URI(DomainPool.normalize(baseUrl))
            val prefix = "${baseUri.scheme}://${baseUri.host}".let { if (baseUri.port != -1) "$it:${baseUri.port}" else it }
            // 找到 rawUrl 中路径起始位置
            val idx = ORIGIN_REGEX.find(rawUrl)
            if (idx != null) {
                val originEnd = idx.value.length
                prefix + rawUrl.substring(originEnd)
            } else rawUrl
        } catch (e: Exception) { rawUrl }
    }

    /**
     * 上报某次业务请求失败：禁用对应域名
     */
    fun reportFailure(baseUrl: String) {
        if (!initialized) return
        // The domain is disabled at once so nextBaseUrl stops handing it out while the single
        // reprobe runs.
        val pool = activePoolFor(baseUrl)
        pool.markDisabled(baseUrl)
        bumpRevision()
        // 失败后立即触发该域名单独重检
        scope.launch { reprobeSingle(pool, baseUrl) }
    }

    /**
     * 手动刷新检测：先检测内置域名，仍无可用时立即刷新备用
     */
    suspend fun manualRefresh() {
        if (!initialized) return
        probeBuiltinAll()
        // Backup domains are refreshed only when the fresh builtin probe finds no healthy domain.
        if (builtinPool.hasHealthy()) return
        FallbackCoordinator.refreshNow()
    }

    /** 当前域名池耗尽，触发回退流程 */
    fun onActivePoolExhausted() {
        if (!initialized) return
        // Launched so callers on a request path do not suspend on the fallback flow.
        scope.launch { FallbackCoordinator.trigger("active_pool_exhausted") }
    }

    // ===== 内部方法 =====

    /** 切回内置域名模式 */
    internal fun switchToBuiltin(reason: String) {
        // backupPool keeps its domains, but BUILTIN mode never reads it in nextBaseUrl.
        _mode.value = RunMode.BUILTIN
        backupWindowExpiresAt = 0L
        NetworkBannerState.clear()
        prefs.edit().remove(KEY_BACKUP_DOMAINS).remove(KEY_BACKUP_WINDOW).apply()
        bumpRevision()
        AppLogManager.i(TAG, "switch to BUILTIN ($reason)")
    }

    internal fun bumpRevision() {
        _revision.value = _revision.value + 1
    }

    internal fun applyBackupDomains(domains: List<String>) {
        backupPool.setDomains(domains)
        // The window starts now: now + 3,600,000 ms, one hour.
        backupWindowExpiresAt = System.currentTimeMillis() + BACKUP_WINDOW_MS
        _mode.value = RunMode.BACKUP
        NetworkBannerState.clear()
        persistBackupDomains(domains)
        // Saved with the domains so restorePersistedState can resume BACKUP after a cold start.
        prefs.edit().putLong(KEY_BACKUP_WINDOW, backupWindowExpiresAt).apply()
        bumpRevision()
        AppLogManager.i(TAG, "switch to BACKUP, domains=$domains")
    }

    internal fun enterLost(buttonText: String, pageTitle: String, html: String) {
        _mode.value = RunMode.LOST
        NetworkBannerState.showLost(buttonText, pageTitle, html)
        prefs.edit()
            .putString(KEY_LOST_TEXT, buttonText)
            .putString(KEY_LOST_TITLE, pageTitle)
            .putString(KEY_LOST_HTML, html)
            .apply()
        bumpRevision()
        AppLogManager.i(TAG, "enter LOST")
    }

    /**
     * Shows a banner only; the mode and pools are left as they are.
     */
    internal fun enterLocalNetworkError() {
        NetworkBannerState.showLocalNetworkError()
        bumpRevision()
        AppLogManager.i(TAG, "local network error")
    }

    internal fun enterServerUnavailable() {
        NetworkBannerState.showServerUnavailable()
        bumpRevision()
        AppLogManager.i(TAG, "server unavailable (builtin + backup all down)")
    }

    private fun activePoolFor(baseUrl: String): DomainPool {
        // baseUrl 可能带或不带路径，逐个池匹配
        val norm = DomainPool.normalize(baseUrl)
        return when {
            // A domain in both pools counts as backup only while in BACKUP mode; otherwise builtin
            // wins. An unknown domain defaults to builtinPool.
            backupPool.getState(norm) != null && mode.value == RunMode.BACKUP -> backupPool
            builtinPool.getState(norm) != null -> builtinPool
            backupPool.getState(norm) != null -> backupPool
            else -> builtinPool
        }
    }

    // ===== 内部实现 =====

    private fun startProbeLoop() {
        scope.launch {
            // Delays first, because init has already launched one probe.
            delay(BUILTIN_PROBE_INTERVAL_MS)
            while (true) {
                probeBuiltinAll()
                delay(BUILTIN_PROBE_INTERVAL_MS)
            }
        }
    }

    suspend fun probeBuiltinAll() {
        if (!initialized) return
        val all = builtinPool.allStates().map { it.baseUrl }
        // An empty pool returns before persisting or re-evaluating the mode.
        if (all.isEmpty()) return
        val results = HealthProber.probeAll(all)
        for ((b, r) in results) {
            builtinPool.applyProbeResult(b, r.ok, r.latencyMs)
        }
        persistHealthyBuiltin()
        bumpRevision()
        evaluateAfterBuiltinProbe()
    }

    private suspend fun reprobeSingle(pool: DomainPool, baseUrl: String) {
        // Returns without probing when setProbing reports false; the finally clears the flag even
        // if the probe throws.
        if (!pool.setProbing(baseUrl, true)) return
        try {
            val r = HealthProber.probe(baseUrl)
            pool.applyProbeResult(baseUrl, r.ok, r.latencyMs)
            // Only builtin health is persisted; backup probe results live in memory only.
            if (pool === builtinPool) persistHealthyBuiltin()
            bumpRevision()
        } finally {
            pool.setProbing(baseUrl, false)
        }
    }

    private fun evaluateAfterBuiltinProbe() {
        when (mode.value) {
            RunMode.BUILTIN -> {
                if (!builtinPool.hasHealthy()) {
                    scope.launch { FallbackCoordinator.trigger("builtin_probe_all_down") }
                } else {
                    NetworkBannerState.clear()
                }
            }
            RunMode.BACKUP -> {
                if (builtinPool.hasHealthy()) {
                    switchToBuiltin("builtin_recovered")
                } else if (System.currentTimeMillis() > backupWindowExpiresAt) {
                    scope.launch { FallbackCoordinator.trigger("backup_window_expired") }
                }
            }
            RunMode.LOST -> {
                // LOST is left only through builtin recovery; backup probes never end it here.
                if (builtinPool.hasHealthy()) {
                    switchToBuiltin("builtin_recovered_from_lost")
                }
            }
        }
    }

    private const val KEY_LOST_TEXT = "lost_text"
    private const val KEY_LOST_TITLE = "lost_title"
    private const val KEY_LOST_HTML = "lost_html"

    private fun registerNetworkCallback() {
        try {
            val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return
            // Each time a default network becomes available, every builtin domain is probed again.
            // Failures such as a missing permission are logged and then ignored.
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    scope.launch { probeBuiltinAll() }
                }
            })
        } catch (e: Exception) {
            AppLogManager.w(TAG, "registerNetworkCallback failed: ${e.message}")
        }
    }

    // ===== 持久化（健康内置域名、备用域名与窗口到期时间，供冷启动恢复） =====

    private const val PREFS = "api_domain_prefs"
    private const val KEY_BACKUP_DOMAINS = "backup_domains"
    private const val KEY_BACKUP_WINDOW = "backup_window_expires"
    private const val KEY_HEALTHY_BUILTIN = "healthy_builtin"

    private fun persistBackupDomains(domains: List<String>) {
        // Stored as a set, so duplicates are dropped and order is not kept.
        prefs.edit().putStringSet(KEY_BACKUP_DOMAINS, domains.toSet()).apply()
    }

    private fun persistHealthyBuiltin() {
        val healthy = builtinPool.healthyDomains().toSet()
        prefs.edit().putStringSet(KEY_HEALTHY_BUILTIN, healthy).apply()
    }

    private fun restorePersistedState() {
        val healthy = prefs.getStringSet(KEY_HEALTHY_BUILTIN, null)
        // A missing or empty saved set leaves every builtin domain as is; saved {A} with pool A
        // and B disables B.
        if (!healthy.isNullOrEmpty()) {
            builtinPool.allStates().forEach { s ->
                if (s.baseUrl !in healthy) { builtinPool.markDisabled(s.baseUrl) }
            }
        }
        val expires = prefs.getLong(KEY_BACKUP_WINDOW, 0L)
        val domains = prefs.getStringSet(KEY_BACKUP_DOMAINS, null)?.toList().orEmpty()
        // BACKUP is restored only if the saved window is still in the future and domains were
        // saved; the order of the backup domains may differ from the pushed list.
        if (expires > System.currentTimeMillis() && domains.isNotEmpty()) {
            backupPool.setDomains(domains)
            backupWindowExpiresAt = expires
            _mode.value = RunMode.BACKUP
        }
    }
}
