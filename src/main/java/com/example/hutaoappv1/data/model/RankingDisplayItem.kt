/*
 * Turns article and book ranking entries into one row shape for display, and each row records
 * which screen a tap should open.
 */
package com.example.hutaoappv1.data.model

/**
 * Ids carry an article- or book- prefix, so rows built by the two factories never share a key.
 */
data class RankingDisplayItem(
    val id: String,
    val bookId: Long,
    val articleId: Long?,
    val rankPosition: Int,
    val title: String,
    val cover: String,
    val intro: String,
    val authorName: String?,
    val ratingScore: Float?,
    val hasRead: Int?,
    val destination: RankingItemDestination
) {
    companion object {
        /**
         * Article rows keep articleId, have no author and open READING; a blank title gets the
         * fallback label, and articleId 42 gives id article-42.
         */
        fun fromArticle(item: RankItem): RankingDisplayItem {
            return RankingDisplayItem(
                id = "article-${item.articleId}",
                bookId = item.bookId,
                articleId = item.articleId,
                rankPosition = item.rankPosition,
                title = item.articleTitle.ifBlank { "未知作品" },
                cover = item.articleCover,
                intro = item.articleIntro,
                authorName = null,
                ratingScore = item.ratingScore,
                hasRead = item.hasRead,
                destination = RankingItemDestination.READING
            )
        }

        /**
         * Book rows have no articleId or rating and open BOOK_DETAIL; the id includes rank
         * position, so book 7 at position 3 gives book-7-3, and a blank author becomes null.
         */
        fun fromBook(item: BookRankItem): RankingDisplayItem {
            return RankingDisplayItem(
                id = "book-${item.bookId}-${item.rankPosition}",
                bookId = item.bookId,
                articleId = null,
                rankPosition = item.rankPosition,
                title = item.bookTitle.ifBlank { "未知作品" },
                cover = item.bookCover,
                intro = item.bookIntro,
                authorName = item.authorName.takeIf { it.isNotBlank() },
                ratingScore = null,
                hasRead = item.hasRead,
                destination = RankingItemDestination.BOOK_DETAIL
            )
        }
    }
}
