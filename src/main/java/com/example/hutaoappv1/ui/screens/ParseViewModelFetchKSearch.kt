/*
 * Runs a keyword search against the search source chosen by apiPath and returns the mapped items
 * with a flag saying whether another page may exist. The request carries the session credentials,
 * the keyword and, when given, a page number. Each result map goes through mapKSearchItem with the
 * matching SearchSource. A null result means the user is logged out, the post failed, the apiPath
 * is unknown or an exception occurred. An error code or missing data gives an empty list with no
 * more pages.
 */
package com.example.hutaoappv1.ui.screens

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.SearchSource
import com.example.hutaoappv1.data.model.UnifiedSearchItem
import com.example.hutaoappv1.data.model.UserSession

suspend fun ParseViewModel.requestKSearch(
    keyword: String,
    page: Int?,
    apiPath: String
): Pair<List<UnifiedSearchItem>, Boolean>? {
    try {
        if (!UserSession.isLoggedIn) return null
        val bodyData = mutableMapOf<String, Any>(
            "token" to UserSession.token,
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
            "keyword" to keyword
        )
        if (page != null) bodyData["page"] = page
        val response = securePost(
            url = "http://203.0.113.10:54726/$apiPath",
            params = bodyData,
            timeoutSec = 30,
            logTag = "fetchKSearch"
        ) ?: return null
        val code = (response["code"] as? Double)?.toInt()
        if (code != 0) return Pair(emptyList<UnifiedSearchItem>(), false)
        val data = response["data"] as? Map<*, *> ?: return Pair(emptyList<UnifiedSearchItem>(), false)
        val results = data["results"] as? List<*> ?: return Pair(emptyList<UnifiedSearchItem>(), false)
        // An apiPath that matches no SearchSource entry returns null even after a successful
        // response.
        val source = SearchSource.entries.firstOrNull { it.apiPath == apiPath } ?: return null
        @Suppress("UNCHECKED_CAST")
        val items = results.map { mapKSearchItem(source, it as Map<String, Any?>) }
        // Each source reports paging differently
        val hasMore = when (source) {
            SearchSource.FANQIE -> false
            SearchSource.JJ -> {
                val totalCount = (data["total_count"] as? Double)?.toInt()
                val currentCount = (data["current_count"] as? Double)?.toInt() ?: items.size
                // For example, total_count 45, page 2 and current_count 20 give 45 > 40, so more
                // pages exist. Without a page number this is always false.
                totalCount != null && page != null && currentCount > 0 &&
                    totalCount > (page) * currentCount
            }
            SearchSource.QIMAO -> (data["next_page"] as? String)?.isNotBlank() == true
            else -> {
                // Other sources treat a full page as a sign of more results, and assume a page
                // size of 50 when page_size is absent.
                val pageSize = (data["page_size"] as? Double)?.toInt() ?: 50
                val currentCount = (data["current_count"] as? Double)?.toInt() ?: items.size
                currentCount >= pageSize
            }
        }
        return Pair(items, hasMore)
    } catch (_: Exception) {
        return null
    }
}
