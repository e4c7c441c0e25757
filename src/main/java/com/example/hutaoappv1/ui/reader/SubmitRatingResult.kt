/*
 * Posts a chapter rating with the session token and app ids, and turns the parsed reply into
 * (success, message, score).
 */
package com.example.hutaoappv1.ui.reader

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession

internal fun ReaderViewModel.submitRatingResult(articleId: Int, bookId: Int, score: Float): Triple<Boolean, String, Float> {
    val payload = mapOf("token" to UserSession.token, "merchant_id" to AppConfig.MERCHANT_ID, "site_id" to AppConfig.SITE_ID, "article_id" to articleId, "book_id" to bookId, "score" to score)
    val result = articlePost("http://203.0.113.10:54726/api/app/an/a/api/submit_rating.php", payload) ?: return Triple(false, "网络错误", score)
    // code is read only as a Double, so a missing or non-numeric code becomes -1, a failure.
    val code = (result["code"] as? Double)?.toInt() ?: -1
    val msg = result["message"] as? String ?: "评分失败"
    return if (code == 0) {
        val data = result["data"] as? Map<*, *>
        // Without a numeric score in data, the submitted score is echoed back.
        val newScore = (data?.get("score") as? Double)?.toFloat() ?: score
        Triple(true, msg, newScore)
    } else Triple(false, msg, score)
}
