package com.example.hutaoappv1.network.domain

import android.content.Context
import com.example.hutaoappv1.log.AppLogManager
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Dual-channel fallback orchestrator.
 *
 * Throttled: runs at most once per 30 s (plus up to 2 s of random jitter),
 * and is skipped entirely while another run holds the lock.
 */
object FallbackCoordinator {

    private const val TAG = "FallbackCoordinator"

    private val mutex = Mutex()
    @Volatile private var lastRunAt: Long = 0L
    @Volatile private var lastBackupFetchAt: Long = 0L
    @Volatile private var cachedLost: BackupApiClient.LostPage? = null

    /** Public entry. Safe to call from any coroutine scope. */
    suspend fun trigger(reason: String) {
        // Early exit without waiting: a caller that finds the lock held returns at once instead of
        // queuing, so bursts of triggers collapse into one run.
        if (mutex.isLocked) return
        mutex.withLock {
            val now = System.currentTimeMillis()
            // Interval is 30 000 ms plus 0 to 2 000 ms of jitter, e.g. 31 274 ms, picked fresh on
            // every call.
            val minInterval = 30_000L + (0..2000).random()
            if (now - lastRunAt < minInterval) return
            // Stamped before runFallback, so a failed or short-circuited run still starts a new
            // throttle window.
            lastRunAt = now
            AppLogManager.i(TAG, "fallback triggered: $reason")
            runFallback()
        }
    }

    private suspend fun runFallback() {
        val ctx = ApiDomainManager.context()
        if (!NetworkStatusChecker.isNetworkConnected(ctx)) {
            ApiDomainManager.enterLocalNetworkError()
            return
        }
        if (!NetworkStatusChecker.canReachInternet()) {
            ApiDomainManager.enterLocalNetworkError()
            return
        }

        // 1) Try the backup interface (throttled)
        val backup = fetchBackupThrottled(ctx)
        if (backup == null) {
            // No backup result (throttled or fetch failed).
            val lost = cachedLost
            // Cached lost page is used here only if enabled and non-blank; step 3 applies the same
            // checks.
            if (lost != null && lost.enabled && lost.html.isNotBlank()) {
                ApiDomainManager.enterLost(lost.floatingButtonText, lost.pageTitle, lost.html)
            } else {
                ApiDomainManager.enterServerUnavailable()
            }
            return
        }
        // Keeps the last non-null lost page, so a later throttled or failed fetch can still show
        // it.
        if (backup.lostPage != null) cachedLost = backup.lostPage

        // 2) Probe backup domains
        val backupUrls = backup.backupDomains
            .filter { it.enabled }
            .map { it.baseUrl }
        if (backupUrls.isNotEmpty()) {
            val results = HealthProber.probeAll(backupUrls)
            val healthy = backupUrls.filter { results[it]?.ok == true }
            if (healthy.isNotEmpty()) {
                // All enabled URLs are applied, not only the healthy ones; probe results then
                // update each URL's health in the pool.
                ApiDomainManager.applyBackupDomains(backupUrls)
                // Update probe metrics for accurate health used elsewhere
                results.forEach { (u, r) ->
                    ApiDomainManager.backupPool.applyProbeResult(u, r.ok, r.latencyMs)
                }
                ApiDomainManager.bumpRevision()
                return
            }
        }

        // 3) No healthy backup — fall to lost page (or server unavailable).
        val lostInfo = backup.lostPage ?: cachedLost
        if (lostInfo != null && lostInfo.enabled && lostInfo.html.isNotBlank()) {
            ApiDomainManager.enterLost(
                lostInfo.floatingButtonText,
                lostInfo.pageTitle,
                lostInfo.html,
            )
        } else {
            ApiDomainManager.enterServerUnavailable()
        }
    }

    suspend fun refreshNow() {
        // Waits for the lock rather than skipping, and zeroes both timestamps so the backup fetch
        // inside runFallback is not throttled.
        mutex.withLock {
            lastRunAt = 0L
            lastBackupFetchAt = 0L
            runFallback()
        }
    }

    private suspend fun fetchBackupThrottled(ctx: android.content.Context): BackupApiClient.BackupResult? {
        val now = System.currentTimeMillis()
        if (now - lastBackupFetchAt < 30_000L) return null
        lastBackupFetchAt = now
        return BackupApiClient.fetch(ctx)
    }

    /**
     * 调试面板专用：强制绕过 30 秒节流，立即向备用接口获取最新数据。
     * 不触发故障转移，仅返回原始解析结果。
     */
    suspend fun forceFetchForDebug(): BackupApiClient.BackupResult? {
        // Zeroing lastRunAt lets the next trigger run at once; this call itself takes no lock.
        lastBackupFetchAt = 0L
        lastRunAt = 0L
        return BackupApiClient.fetch(ApiDomainManager.context())
    }
}
