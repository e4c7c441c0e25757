/*
 * Lists the three states a reward step can show: claimed, current or locked.
 */
package com.example.hutaoappv1.ui.v2.profile

internal enum class VideoRewardV2StepStatus {
    CLAIMED,
    CURRENT,
    LOCKED,
}
