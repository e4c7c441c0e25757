/*
 * Fetches search suggestions for a keyword, asking for a page_size of 10, and returns the
 * suggestion strings or null.
 */
package com.example.hutaoappv1.ui.screens

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession

internal suspend fun ParseViewModel.searchSuggestionsRequest(keyword: String): List<String>? {
    return try {
        val params = mutableMapOf<String, Any>(
            "merchant_id" to AppConfig.MERCHANT_ID, "site_id" to AppConfig.SITE_ID,
            "keyword" to keyword, "page_size" to 10
        )
        // The token is added only when present, so suggestions are still requested when nobody is
        // logged in.
        if (UserSession.token.isNotEmpty()) params["token"] = UserSession.token
        val resp = securePost("http://203.0.113.10:54726/api/app/an/a/api/get_search_suggest.php", params, logTag = "fetchSearchSuggestions") ?: return null
        if ((resp["code"] as? Double)?.toInt() == 0) {
            // A nonzero code, missing data or an exception all give null rather than an empty
            // list; list elements are not checked to be strings.
            @Suppress("UNCHECKED_CAST") val data = resp["data"] as? Map<String, Any> ?: return null
            @Suppress("UNCHECKED_CAST")
            return data["suggestions"] as? List<String>
        }
        null
    } catch (e: Exception) { null }
}
