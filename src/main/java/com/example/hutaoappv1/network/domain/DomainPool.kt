/*
 * Keeps an ordered list of base URLs with health state for each, and picks among them round-robin.
 * setDomains normalizes each URL to end with a slash and replaces the order. It drops state only
 * for URLs no longer listed. Callers record outcomes through markDisabled, markHealthy and
 * applyProbeResult, and next skips any URL whose state is not effectively healthy. setProbing lets
 * callers claim a per-URL probe flag before probing.
 */
package com.example.hutaoappv1.network.domain

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class DomainPool(initial: List<String> = emptyList()) {

    /**
     * Keyed by normalized URL, so a duplicate in the list shares one state, while order keeps the
     * caller's order and duplicates.
     */
    private val states = ConcurrentHashMap<String, DomainState>()
    private val order = CopyOnWriteArrayList<String>()
    private val cursor = AtomicInteger(0)

    init {
        setDomains(initial)
    }

    fun setDomains(domains: List<String>) {
        val normalized = domains.map { normalize(it) }
        order.clear()
        order.addAll(normalized)
        // URLs that stay keep their existing state, so health and probe history survive a reset.
        val removed = states.keys.filter { it !in normalized }
        removed.forEach { states.remove(it) }
        normalized.forEach { base ->
            states.computeIfAbsent(base) { DomainState(it) }
        }
    }

    val isEmpty: Boolean get() = order.isEmpty()

    fun allStates(): List<DomainState> = order.mapNotNull { states[it] }

    fun getState(baseUrl: String): DomainState? = states[normalize(baseUrl)]

    fun hasHealthy(): Boolean {
        return order.any { states[it]?.effectiveHealthy == true }
    }

    fun healthyDomains(): List<String> {
        return order.filter { states[it]?.effectiveHealthy == true }
    }

    // Round-robin: starts at the rotating cursor and returns the first healthy, non-excluded domain.
    fun next(excluding: Set<String> = emptySet()): String? {
        // A snapshot keeps size and indices consistent if setDomains runs concurrently.
        val ordered = order.toList()
        if (ordered.isEmpty()) return null
        val size = ordered.size
        // The cursor can wrap to negative values after overflow, and floorMod keeps the start in
        // range; with size 3 and cursor 4, start is 1 and indices 1, 2, 0 are tried.
        val start = Math.floorMod(cursor.getAndIncrement(), size)
        for (offset in 0 until size) {
            val idx = Math.floorMod(start + offset, size)
            val candidate = ordered[idx]
            val state = states[candidate] ?: continue
            if (!state.effectiveHealthy) continue
            if (candidate in excluding) continue
            return candidate
        }
        return null
    }

    fun markDisabled(baseUrl: String) {
        states[normalize(baseUrl)]?.health = DomainHealth.DISABLED
    }

    fun markHealthy(baseUrl: String) {
        states[normalize(baseUrl)]?.health = DomainHealth.HEALTHY
    }

    fun applyProbeResult(baseUrl: String, ok: Boolean, latencyMs: Long) {
        val state = states[normalize(baseUrl)] ?: return
        state.lastProbeAt = System.currentTimeMillis()
        state.lastProbeOk = ok
        state.lastLatencyMs = latencyMs
        // One failed probe disables the domain and one successful probe restores it.
        state.health = if (ok) DomainHealth.HEALTHY else DomainHealth.DISABLED
    }

    fun setSimulatedDown(baseUrl: String, down: Boolean) {
        states[normalize(baseUrl)]?.simulatedDown = down
    }

    // Returns false if the domain is unknown or a probe is already running when one is requested.
    fun setProbing(baseUrl: String, probing: Boolean): Boolean {
        val state = states[normalize(baseUrl)] ?: return false
        // Locking the state makes the check and set one step, so two concurrent callers cannot
        // both claim the probe.
        synchronized(state) {
            if (probing && state.probing) return false
            state.probing = probing
            return true
        }
    }

    companion object {
        /**
         * Makes "host" and "host/" the same key.
         */
        fun normalize(url: String): String = if (url.endsWith("/")) url else "$url/"
    }
}
