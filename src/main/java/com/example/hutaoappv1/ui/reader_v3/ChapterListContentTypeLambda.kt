package com.example.hutaoappv1.ui.reader_v3

/**
 * Returns the same null content type for every index; out-of-range indexes still throw.
 */
private class ChapterListContentTypeLambda(
    private val items: List<ArticleCache.ChapterItem>
) : (Int) -> Any? {
    // Items share no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? = items[index].let { null }
}
