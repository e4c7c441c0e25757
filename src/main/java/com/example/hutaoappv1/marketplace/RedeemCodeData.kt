/*
 * Holds a redeem code result and turns its reward into a success message by checking points, then
 * expiry, then permanent membership, then the reward name.
 */
package com.example.hutaoappv1.marketplace

import com.google.gson.JsonElement

data class RedeemCodeData(
    val redeem_code: String = "",
    val reward_type: String = "",
    val reward_type_text: String = "",
    val reward_value: JsonElement? = null,
    val reward_result: RedeemCodeRewardResult? = null
) {
    /** 兑换成功提示文案 */
    fun getSuccessMessage(): String {
        // A blank type text falls back to the generic word for reward.
        val rewardName = reward_type_text.ifBlank { "奖励" }
        val reward = reward_result

        return when {
            // Only positive points count; zero or negative points fall through to the expiry
            // check.
            reward?.points != null && reward.points > 0 ->
                "兑换成功，星星 +${reward.points}"
            reward?.expiration_time?.isNotBlank() == true ->
                "兑换成功，${rewardName}已发放，到期时间：${reward.expiration_time}"
            rewardName.contains("永久会员") || reward_type.contains("permanent", ignoreCase = true) ->
                "兑换成功，永久会员已生效"
            rewardName.isNotBlank() ->
                "兑换成功，奖励：${rewardName}"
            else ->
                "兑换成功，奖励已发放到账户中"
        }
    }
}
