/*
 * Searches the local source for a keyword, requesting pages of 20, and maps each list entry
 * directly into a UnifiedSearchItem tagged SearchSource.LOCAL. Unlike requestKSearch, a nonzero
 * code or missing data yields null. A missing list yields an empty page with no more results.
 */
package com.example.hutaoappv1.ui.screens

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.SearchSource
import com.example.hutaoappv1.data.model.UnifiedSearchItem
import com.example.hutaoappv1.data.model.UserSession

suspend fun ParseViewModel.requestLocalSearch(keyword: String, page: Int): Pair<List<UnifiedSearchItem>, Boolean>? {
    try {
        if (!UserSession.isLoggedIn) return null
        val bodyData = mutableMapOf<String, Any>(
            "token" to UserSession.token,
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
            "keyword" to keyword,
            "page" to page,
            "page_size" to 20
        )
        val response = securePost(
            url = "http://203.0.113.10:54726/${SearchSource.LOCAL.apiPath}",
            params = bodyData,
            timeoutSec = 15,
            logTag = "fetchLocalSearch"
        ) ?: return null
        val code = (response["code"] as? Double)?.toInt()
        if (code != 0) return null
        val data = response["data"] as? Map<*, *> ?: return null
        val list = data["list"] as? List<*> ?: return Pair(emptyList(), false)
        // A page_size returned by the server overrides the requested 20. For example, 20 items
        // against a page_size of 20 reports more results, but 19 items does not.
        val pageSize = (data["page_size"] as? Double)?.toInt() ?: 20
        val items = list.map {
            // A non-map entry throws, and the catch returns null for the whole page.
            val item = it as Map<*, *>
            UnifiedSearchItem(
                source = SearchSource.LOCAL,
                title = item["display_title"] as? String ?: "",
                author = item["author"] as? String ?: "",
                intro = item["display_info"] as? String ?: "",
                bookId = ((item["book_id"] as? Double)?.toLong() ?: 0L).toString(),
                articleId = (item["article_id"] as? Double)?.toLong()
            )
        }
        // A full page means more results may follow
        return Pair(items, items.size >= pageSize)
    } catch (_: Exception) {
        return null
    }
}
