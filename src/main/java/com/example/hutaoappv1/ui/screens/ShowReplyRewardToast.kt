/*
 * Builds a reply-success message that names only the positive rewards, then shows it as a short
 * toast.
 */
package com.example.hutaoappv1.ui.screens

internal fun showReplyRewardToast(context: android.content.Context, pointsReward: Int, expReward: Int) {
    val message = buildString {
        append("回复成功")
        // Zero or negative rewards are left out; for example, 5 points and 0 experience append
        // only the points part, and 0 and 0 keep the base text alone.
        if (pointsReward > 0 || expReward > 0) {
            append("，获得")
            if (pointsReward > 0) append(" $pointsReward 积分")
            if (expReward > 0) append(" $expReward 经验")
        }
    }
    android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show()
}
