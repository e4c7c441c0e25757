/*
 * Gives the debug panel a flat view of both domain pools and lets it toggle simulated outages, run
 * probes and refetch backups. Each change made in place here ends with
 * ApiDomainManager.bumpRevision(), while probes and the backup fetch are launched on
 * ApiDomainManager.scope and return at once.
 */
package com.example.hutaoappv1.network.domain

import kotlinx.coroutines.launch

/**
 * What the domain debug panel (DomainDebugOverlay, AppConfig.DOMAIN_DEBUG_PANEL) reads and does:
 * the domain rows of both pools, simulated outages, probes and the backup fetch.
 */
object DomainDebugController {

    data class DomainRow(
        val baseUrl: String,
        val healthy: Boolean,
        val lastProbeOk: Boolean,
        val lastLatencyMs: Long,
        val simulatedDown: Boolean
    )

    /**
     * Builtin rows come first, then backup rows; healthy is taken from effectiveHealthy.
     */
    fun rows(): List<DomainRow> =
        (ApiDomainManager.builtinPool.allStates() + ApiDomainManager.backupPool.allStates()).map {
            DomainRow(it.baseUrl, it.effectiveHealthy, it.lastProbeOk, it.lastLatencyMs, it.simulatedDown)
        }

    fun setSimulatedDown(baseUrl: String, down: Boolean) {
        // Applied to both pools, because a DomainRow does not record which pool its URL came from.
        ApiDomainManager.builtinPool.setSimulatedDown(baseUrl, down)
        ApiDomainManager.backupPool.setSimulatedDown(baseUrl, down)
        ApiDomainManager.bumpRevision()
    }

    fun probeNow() {
        ApiDomainManager.scope.launch { ApiDomainManager.probeBuiltinAll() }
    }

    fun simulateAllBuiltinDown() {
        ApiDomainManager.builtinPool.allStates().forEach { it.simulatedDown = true }
        ApiDomainManager.bumpRevision()
    }

    fun clearSimulated() {
        (ApiDomainManager.builtinPool.allStates() + ApiDomainManager.backupPool.allStates()).forEach { it.simulatedDown = false }
        ApiDomainManager.bumpRevision()
    }

    fun clearBackupAndReset() {
        // Empties the backup pool before switching, so it holds no domains when the switch to
        // builtin happens.
        ApiDomainManager.backupPool.setDomains(emptyList())
        ApiDomainManager.switchToBuiltin("debug panel")
    }

    fun forceFetchBackup() {
        ApiDomainManager.scope.launch { FallbackCoordinator.forceFetchForDebug() }
    }
}
