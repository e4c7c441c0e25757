/*
 * Outcome of one ping probe: success flag and elapsed milliseconds.
 */
package com.example.hutaoappv1.network.domain

data class ProbeResult(val ok: Boolean, val latencyMs: Long)
