/*
 * Internal result of the version request, which checkVersion maps to AppUpdateCheckResult.
 */
package com.example.hutaoappv1.update

internal sealed interface CheckVersionResult {
    data class HasUpdate(val versionInfo: VersionInfo) : CheckVersionResult
    data object NoUpdate : CheckVersionResult
    data object Failed : CheckVersionResult
}
