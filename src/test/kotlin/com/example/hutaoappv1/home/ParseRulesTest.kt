/*
 * Calls ParseViewModel.parseDataToResult directly with hand-built maps shaped like parse.php's
 * data, and checks which ParseResultType each shape yields. Numbers are given as Doubles, the way
 * JSON numbers come out of an untyped parse. The test reads them back through Int or Long fields,
 * such as 40 seconds, 3 articles and IDs 9 and 91.
 */
package com.example.hutaoappv1.home

import com.example.hutaoappv1.data.model.ParseResultType
import com.example.hutaoappv1.ui.screens.ParseViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How parse.php's data is classified, first match wins (parseDataToResult). */
@RunWith(RobolectricTestRunner::class)
class ParseRulesTest {
    private val vm = ParseViewModel()

    @Test
    fun eachShapeOfParseDataGivesItsResultKind() {
        // Code 202 with remaining_seconds gives COLLECTING even though book_id is also present, so
        // this rule wins over the book rules.
        val collecting = vm.parseDataToResult(mapOf("code" to 202.0, "book_title" to "书", "remaining_seconds" to 40.0, "book_id" to 1.0))
        assertEquals(ParseResultType.COLLECTING to 40, collecting.type to collecting.remainingSeconds)
        val title = vm.parseDataToResult(mapOf("message" to "请尝试搜索书籍标题", "title" to "青云志"))
        assertEquals(ParseResultType.SEARCH_TITLE to "青云志", title.type to title.searchTitle)
        val candidates = vm.parseDataToResult(mapOf("results" to listOf(mapOf("title" to "t", "mark" to "m", "article_num" to 3.0))))
        assertEquals(ParseResultType.ZHIHU_SEARCH to 3, candidates.type to candidates.zhihuSearchResults!!.single().articleNum)
        val detail = vm.parseDataToResult(mapOf(
            "book_id" to 9.0, "bookinfo" to mapOf("book_title" to "B", "sucstatus" to "完结"),
            "chapters" to listOf(mapOf("article_id" to 91.0, "article_sort" to 1.0, "article_title" to "c1"))
        ))
        assertEquals(listOf(ParseResultType.BOOK_DETAIL, 9L, "完结", 91L), listOf(detail.type, detail.bookId, detail.bookInfo!!.sucstatus, detail.chapters!!.single().articleId))
        // book_id with article_id gives DIRECT_READ, book_id alone gives BOOK_DETAIL, and
        // article_id without book_id gives ERROR.
        assertEquals(ParseResultType.DIRECT_READ, vm.parseDataToResult(mapOf("book_id" to 1.0, "article_id" to 2.0)).type)
        assertEquals(ParseResultType.BOOK_DETAIL, vm.parseDataToResult(mapOf("book_id" to 1.0)).type)
        assertEquals(ParseResultType.ERROR, vm.parseDataToResult(mapOf("article_id" to 2.0)).type)
    }
}
