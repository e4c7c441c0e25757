/*
 * Posts the user's score for an article and returns success, the server message and the resulting
 * score. A network failure or a non-zero code returns the submitted score unchanged.
 */
package com.example.hutaoappv1.ui.reader_v2

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession

suspend fun ReaderViewModel.submitRatingResult(articleId: Int, bookId: Int, score: Float): Triple<Boolean, String, Float> {
    val params = mapOf(
        "token" to UserSession.token,
        "merchant_id" to AppConfig.MERCHANT_ID,
        "site_id" to AppConfig.SITE_ID,
        "article_id" to articleId,
        "book_id" to bookId,
        "score" to score
    )
    val json = articlePost("http://203.0.113.10:54726/api/app/an/a/api/submit_rating.php", params) ?: return Triple(false, "网络错误", score)
    // JSON numbers arrive as Double here; a missing code becomes -1, which counts as failure.
    val code = (json["code"] as? Double)?.toInt() ?: -1
    val message = json["message"] as? String ?: "评分失败"
    return if (code == 0) {
        val data = json["data"] as? Map<*, *> ?: emptyMap<String, Any?>()
        val newScore = (data["score"] as? Double)?.toFloat() ?: score
        Triple(true, message, newScore)
    } else Triple(false, message, score)
}
