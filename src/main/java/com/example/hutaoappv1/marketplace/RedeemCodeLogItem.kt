/*
 * Holds one redeem-code log record and derives display labels, each falling back to a fixed text
 * when its server field is blank.
 */
package com.example.hutaoappv1.marketplace

import com.google.gson.JsonElement

data class RedeemCodeLogItem(
    val id: Long = 0L,

    val redeem_code: String = "",
    val batch_name: String = "",

    val reward_type: String = "",
    val reward_type_text: String = "",
    val reward_value: JsonElement? = null,
    val reward_value_text: String = "",

    val use_status: Int = 0,
    val use_status_text: String = "",
    val reason: String = "",

    val platform: String = "",
    val app_version: String = "",

    val createtime: String = ""
) {
    /**
     * Only use_status 1 counts as success; 0, -1 or any other value reads as failure.
     */
    val isSuccess: Boolean
        get() = use_status == 1

    val displayBatchName: String
        get() = batch_name.ifBlank { "兑换码奖励" }

    /**
     * Tries reward_value_text, then reward_type_text, then a fixed label; whitespace-only text
     * counts as blank.
     */
    val displayRewardText: String
        get() = reward_value_text.ifBlank {
            reward_type_text.ifBlank { "奖励已发放" }
        }

    val displayStatusText: String
        get() = use_status_text.ifBlank {
            if (isSuccess) "兑换成功" else "兑换失败"
        }
}
