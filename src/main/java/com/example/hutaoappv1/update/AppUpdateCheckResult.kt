/*
 * Outcomes that AppUpdateManager.checkVersion reports back to its caller.
 */
package com.example.hutaoappv1.update

enum class AppUpdateCheckResult {
    UPDATE_AVAILABLE,
    NO_UPDATE,
    FAILED,
    POSTPONED,
    BUSY,
}
