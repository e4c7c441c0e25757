/*
 * Holds one base URL's health and probe data as volatile fields, and effectiveHealthy combines the
 * recorded health with the simulated-down switch.
 */
package com.example.hutaoappv1.network.domain

class DomainState(val baseUrl: String) {
    @Volatile var health: DomainHealth = DomainHealth.HEALTHY
    @Volatile var lastProbeAt: Long = 0L
    @Volatile var lastProbeOk: Boolean = false
    @Volatile var lastLatencyMs: Long = -1L
    @Volatile var probing: Boolean = false
    @Volatile var simulatedDown: Boolean = false

    val effectiveHealthy: Boolean
        get() = health == DomainHealth.HEALTHY && !simulatedDown
}
