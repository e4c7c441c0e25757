/*
 * Holds the state of a chapter reader screen: it loads a chapter from a local cache or an
 * encrypted POST, restores the saved reading position and splits the cleaned text into pages when
 * they are asked for. Pages are keyed by pager index in a concurrent cache that starts from a
 * midpoint index. A second table holds pages measured back to back from offset 0, so a page number
 * and a total can be shown once that table reaches the end of the text. Chapter navigation resets
 * position and neighbour state before it loads. Pages can be produced only after initPagination
 * has cached a TextMeasurer and a positive width and height. Compose state drives the UI, while
 * one-shot SharedFlows carry page-turn, scroll, seek and boundary-hint requests to it.
 */
package com.example.hutaoappv1.ui.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextMeasurer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.ArticleData
import com.example.hutaoappv1.data.model.ArticleRating
import com.example.hutaoappv1.data.model.DpStat
import com.example.hutaoappv1.data.model.ReaderConfig
import com.example.hutaoappv1.data.model.ReaderConfigStore
import com.example.hutaoappv1.data.model.ReadingMode
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.security.SecurityManager
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Most loading work runs on Dispatchers.IO inside viewModelScope, and results are written back to
 * Compose state on the main dispatcher. The fetch helpers block and also write errorMsg,
 * currentBookId and bookTitle as side effects, so the order of calls matters.
 */
class ReaderViewModel : ViewModel() {

    /**
     * ReaderConfigStore fills the config before anything else reads it, so font, spacing and
     * reading mode are the stored values from the first frame on.
     */
    val config = ReaderConfig().also { ReaderConfigStore.load(it) }

    /**
     * All three trackers run in viewModelScope, so their coroutines end with the ViewModel;
     * onCleared also stops them explicitly.
     */
    val fontUsageTracker = FontUsageTracker(viewModelScope)
    val sessionTracker = ReadingSessionTracker(viewModelScope)
    val progressReporter = ReadingProgressReporter(viewModelScope)

    var articleData by mutableStateOf<ArticleData?>(null)
        internal set
    /**
     * Unlike its neighbours this has a public setter. It is filled from the article data and
     * replaced after a successful submitRating.
     */
    var userScore by mutableStateOf<Float?>(null)
    /**
     * Maps dpIdx to count. It is part of the linear page table key, so replacing it invalidates
     * every page measured before.
     */
    var dpStatsMap by mutableStateOf<Map<Int, Int>>(emptyMap())
        internal set
    var isInBookshelf by mutableStateOf(false)
        private set
    var isBookshelfOperating by mutableStateOf(false)
        private set
    var isLoading by mutableStateOf(true)
        private set
    var errorMsg by mutableStateOf<String?>(null)
        private set
    var bookTitle by mutableStateOf("")
        private set

    /**
     * All page and progress offsets index into this text, not into articleContent. While it is
     * blank, savePosition does nothing and paging returns null.
     */
    var cleanedText by mutableStateOf("")
        internal set
    /**
     * Start offset of the page on screen. It is saved with the position and passed back to
     * initPagination when the layout is redone.
     */
    var currentCharOffset by mutableIntStateOf(0)
        internal set
    /**
     * Percent from 0 to 100. In paged mode it is derived from the end of the current page; in
     * scroll mode the UI sets it directly.
     */
    var readingProgress by mutableFloatStateOf(0f)
        internal set
    private var currentArticleId = 0
    internal var currentBookId = 0
    /**
     * Stays null until the first initPagination. Until then getPageContent, onPageChanged and
     * seeking return early.
     */
    private var cachedTextMeasurer: TextMeasurer? = null
    internal var cachedWidthPx = 0
    /**
     * Full page height. effectiveHeight takes the header off this value for the page that starts
     * at offset 0.
     */
    private var cachedHeightPx = 0
    /**
     * At most one precompute job runs at a time. Each new start or new pagination cancels the
     * previous job.
     */
    private var precomputeJob: Job? = null

    // Pager starts in the middle so it can move both ways from the restored page
    var currentPage by mutableIntStateOf(1073741823)
    /**
     * One-based number of the current page within the linear table, for example index 0 gives 1.
     * It is 0 when the page on screen is not in the table.
     */
    val currentLinearPageNumber: Int
        get() = if (currentLinearPageIndex >= 0) currentLinearPageIndex + 1 else 0
    /**
     * Stays 0 until the table reaches the end of the text, so a partial count is never shown as
     * the total.
     */
    val totalLinearPageCount: Int
        get() = if (isLinearPageTableComplete) knownLinearPageCount else 0

    /** One past the pager index of the chapter's last page once the linear page table is complete, else Int.MAX_VALUE. */
    val totalPages: Int
        get() = if (isLinearPageTableComplete && currentLinearPageIndex >= 0) currentPage - currentLinearPageIndex + knownLinearPageCount else Int.MAX_VALUE

    /**
     * Position of the current page in linearPageTable, or -1 when no entry has the same start and
     * end offsets.
     */
    var currentLinearPageIndex by mutableIntStateOf(-1)
        internal set
    var knownLinearPageCount by mutableIntStateOf(0)
        internal set
    var isLinearPageTableComplete by mutableStateOf(false)
        internal set
    /**
     * Keyed by pager index, not by linear index. After a restore, pager index HALF_MAX may be
     * linear page 7, so the two indexes differ by a constant offset.
     */
    internal val pageCache = ConcurrentHashMap<Int, PageInfo>()
    /**
     * Pages measured back to back from offset 0: each entry's startOffset equals the previous
     * entry's endOffset. Only rememberLinearPage adds to it, and only resetLinearPageTableIfNeeded
     * clears it.
     */
    private val linearPageTable = ArrayList<PageInfo>()
    /**
     * Starts empty, so the first access always differs from the computed key and sets it.
     */
    private var linearPageTableKey: String = ""

    var firstPageHeaderHeightPx by mutableIntStateOf(0)
        private set

    /**
     * Estimate of a page's length, seeded with 400 and refined by updateAvgCharsPerPage.
     * measurePreviousPage receives it when measuring backwards.
     */
    internal var avgCharsPerPage = 400
    /**
     * Each initPagination increments this and hands the new value to its pass. startPrecompute
     * captures the current value, so work started under an older layout carries a smaller number.
     */
    internal var paginationGeneration = 0

    /**
     * A buffer of one lets tryEmit from non-suspending code hand over a request while the
     * collector is busy. A further emit while that slot is still full is dropped, and with no
     * collector the value is lost because there is no replay.
     */
    private val _pageNavRequest = MutableSharedFlow<Int>(extraBufferCapacity = 1)
    val pageNavRequest = _pageNavRequest.asSharedFlow()

    private val _scrollNavRequest = MutableSharedFlow<Int>(extraBufferCapacity = 1)
    val scrollNavRequest = _scrollNavRequest.asSharedFlow()

    /**
     * Carries the requested percent in scroll mode; seekToProgress also sets readingProgress at
     * the same time.
     */
    private val _scrollSeekRequest = MutableSharedFlow<Float>(extraBufferCapacity = 1)
    val scrollSeekRequest = _scrollSeekRequest.asSharedFlow()

    /**
     * true when the user tried to go before the first page, false when past the last page.
     */
    private val _boundaryHint = MutableSharedFlow<Boolean>(extraBufferCapacity = 1)
    val boundaryHint = _boundaryHint.asSharedFlow()

    /**
     * May first hold the cached book info and then be replaced by the network copy; see
     * loadBookInfo.
     */
    var bookInfo by mutableStateOf<ArticleCache.BookInfo?>(null)
        private set
    var isLoadingBookInfo by mutableStateOf(false)
        private set
    var isRefreshingChapters by mutableStateOf(false)
        private set

    /**
     * The neighbour fields are cleared by loadLocalText and navigateToChapter. loadNextArticleInfo
     * hands its fetched NextArticleResult to applyNextArticleInfo on the main dispatcher.
     */
    var hasPrevChapter by mutableStateOf(false)
        internal set
    var hasNextChapter by mutableStateOf(false)
        internal set
    var prevArticleId by mutableIntStateOf(0)
        internal set
    var nextArticleId by mutableIntStateOf(0)
        internal set
    var prevArticleTitle by mutableStateOf("")
        internal set
    var nextArticleTitle by mutableStateOf("")
        internal set
    /**
     * Guards navigateToChapter against re-entry. It is cleared in a finally block, so a failed
     * load does not lock navigation.
     */
    var isNavigatingChapter by mutableStateOf(false)
        private set

    /**
     * Positions read from ReadingPositionStore for the loaded chapter. Values of 0, 0f and -1 mean
     * nothing was saved.
     */
    internal var restoredCharOffset = 0
    var restoredProgress = 0f
        private set
    var restoredScrollIndex = -1
        private set
    var restoredScrollPixelOffset = 0
        private set
    /**
     * true when any local value was stored or the server reported progress above 0.
     */
    var positionRestored = false
        private set
    /**
     * Written by the scroll UI and persisted by savePosition together with the character offset.
     */
    var lastScrollIndex = -1
    var lastScrollPixelOffset = 0
    /**
     * Passed to measureFirstPageHeaderHeight with the config when the header is measured.
     */
    var screenDensity = 1f

    companion object {
        /**
         * Equals 1073741823, the same value currentPage starts with, so navigation puts the pager
         * back at its initial middle index.
         */
        const val HALF_MAX = Int.MAX_VALUE / 2
        private const val PRECOMPUTE_RANGE = 2
    }

    /**
     * The book title hint is applied only when it is non-empty, so a blank hint keeps the previous
     * title. Data loading runs on IO, and the state below is written back on the main dispatcher.
     */
    fun loadArticle(bookId: Int, articleId: Int, bookTitleHint: String = "") {
        if (bookTitleHint.isNotEmpty()) bookTitle = bookTitleHint
        // Runs before the IDs change, so the font tracker records the chapter entry with the
        // current font.
        fontUsageTracker.onChapterEnter(config.fontId)
        currentBookId = bookId
        currentArticleId = articleId
        viewModelScope.launch {
            isLoading = true
            errorMsg = null
            try {
                val data = withContext(Dispatchers.IO) {
                    loadArticleData(this@ReaderViewModel, bookId, articleId)
                }

                // When data is null the state stays as it was and errorMsg may already hold the
                // reason; book and neighbour info are still requested below.
                if (data != null) {
                    articleData = data
                    userScore = data.userScore
                    dpStatsMap = data.dpStats?.associate { it.dpIdx to it.count } ?: emptyMap()
                    // A locally stored bookshelf status wins over the server flag, where 1 means
                    // the book is on the shelf.
                    isInBookshelf = BookshelfStatusStore.get(bookId) ?: (data.isInBookshelf == 1)
                    restoredCharOffset = ReadingPositionStore.getCharOffset(bookId, articleId)
                    restoredProgress = ReadingPositionStore.getProgress(bookId, articleId)
                    restoredScrollIndex = ReadingPositionStore.getScrollIndex(bookId, articleId)
                    restoredScrollPixelOffset = ReadingPositionStore.getScrollPixelOffset(bookId, articleId)
                    // False only when all three values are empty: offset 0, progress 0 and scroll
                    // index -1. Any one saved value counts as a local position.
                    val localPositionRestored = !(restoredCharOffset <= 0 && restoredProgress <= 0f && restoredScrollIndex < 0)
                    // Server progress is used only when this device has nothing saved, for example
                    // a first read on a new device with server progress 37 gives restoredProgress
                    // 37f.
                    if (!localPositionRestored && data.readProgress > 0) {
                        restoredProgress = data.readProgress.toFloat()
                        SecurityManager.devLog("loadArticle: new device, using server progress=${data.readProgress}%")
                    }
                    positionRestored = localPositionRestored || data.readProgress > 0
                    // Only a positive offset is copied, so a restore based on progress alone
                    // leaves currentCharOffset at 0.
                    if (restoredCharOffset > 0) currentCharOffset = restoredCharOffset
                    SecurityManager.devLog("loadArticle: restored offset=$restoredCharOffset progress=${String.format("%.1f", restoredProgress)}% scrollIdx=$restoredScrollIndex scrollPx=$restoredScrollPixelOffset localPos=$localPositionRestored")
                    LastReadStore.save(bookId, articleId, data.articleTitle, bookTitle, data.bookCover ?: "")
                }
                // Both calls launch their own coroutines and return at once, so isLoading turns
                // false before book and neighbour info arrive.
                loadBookInfo(articleId)
                loadNextArticleInfo(articleId)
            } catch (e: Exception) {
                SecurityManager.devLog("loadArticle error: ${e::class.java.simpleName}: ${e.message}")
                // Keeps a more specific message already set by fetchArticle or fetchFromNetwork.
                if (errorMsg == null) errorMsg = "获取失败，请稍后重试"
            } finally {
                isLoading = false
            }
        }
    }

    /**
     * IDs of 0 turn off savePosition, caching, rating and bookshelf actions, since each of them
     * requires positive IDs.
     */
    fun loadLocalText(bookTitleHint: String, content: String) {
        bookTitle = bookTitleHint.ifBlank { "文本文件" }
        currentBookId = 0
        currentArticleId = 0
        articleData = ArticleData(
            articleId = 0L,
            articleTitle = bookTitle,
            articleContent = content,
            authorName = "",
            isInBookshelf = 0,
            readProgress = 0,
            dpStats = emptyList(),
            bookCover = null
        )
        userScore = null
        dpStatsMap = emptyMap()
        isInBookshelf = false
        bookInfo = null
        hasPrevChapter = false
        hasNextChapter = false
        prevArticleId = 0
        nextArticleId = 0
        prevArticleTitle = ""
        nextArticleTitle = ""
        restoredCharOffset = 0
        restoredProgress = 0f
        restoredScrollIndex = -1
        restoredScrollPixelOffset = 0
        positionRestored = false
        currentCharOffset = 0
        readingProgress = 0f
        errorMsg = null
        isLoading = false
    }

    /**
     * The lambda reads readingProgress each time it is called, so the trackers see the live value
     * cut to an Int: 42.9 becomes 42.
     */
    fun startTracking(bookId: Int, articleId: Int) {
        val progressProvider: () -> Int = { readingProgress.toInt() }
        sessionTracker.start(bookId, articleId, progressProvider)
        progressReporter.start(bookId, articleId, progressProvider)
    }

    fun pauseTracking() { sessionTracker.pause(); progressReporter.pause() }

    fun resumeTracking() { sessionTracker.resume(); progressReporter.resume() }

    /**
     * Saves nothing for local text, where both IDs are 0, or before cleaned text exists.
     */
    fun savePosition() {
        if (currentBookId > 0 && currentArticleId > 0 && cleanedText.isNotBlank()) {
            ReadingPositionStore.save(currentBookId, currentArticleId, currentCharOffset, readingProgress, lastScrollIndex, lastScrollPixelOffset)
        }
    }

    /**
     * If the article is already cached, it is only made permanent. Otherwise it is rebuilt as
     * JSON; numbers are stored as Double so parseArticleData, which reads numbers as Double, can
     * read them back. Fields not listed, such as user_score and dp_stats, are absent and parse
     * back as null.
     */
    fun cacheCurrentArticle(): Boolean {
        if (currentBookId <= 0 || currentArticleId <= 0) return false
        if (ArticleCache.isCached(currentBookId, currentArticleId)) {
            ArticleCache.makePermanent(currentBookId, currentArticleId)
            return true
        }
        val data = articleData ?: return false
        val map = mapOf(
            "article_id" to data.articleId.toDouble(),
            "article_title" to data.articleTitle,
            "article_abstract" to data.articleAbstract,
            "article_content" to data.articleContent,
            "author_name" to data.authorName,
            "author_avatar" to data.authorAvatar,
            "is_in_bookshelf" to data.isInBookshelf.toDouble(),
            "read_progress" to data.readProgress.toDouble(),
            "book_cover" to (data.bookCover ?: "")
        )
        val jsonStr = Gson().toJson(map)
        ArticleCache.cacheArticle(currentBookId, currentArticleId, jsonStr, true, data.articleTitle, bookTitle, data.bookCover ?: "")
        return true
    }

    fun removeCacheCurrentArticle() {
        if (currentBookId > 0 && currentArticleId > 0) ArticleCache.removePermanent(currentBookId, currentArticleId)
    }

    /**
     * Checks permanence, not isCached, so an article held only in the temporary cache reports
     * false.
     */
    fun isCurrentArticleCached(): Boolean =
        currentBookId > 0 && currentArticleId > 0 && ArticleCache.isPermanent(currentBookId, currentArticleId)

    /**
     * Runs in two phases: it shows the cached info at once, then fetches fresh info and replaces
     * the cached copy only when the chapter list differs.
     */
    fun loadBookInfo(articleId: Int) {
        viewModelScope.launch {
            isLoadingBookInfo = true
            try {
                val cached = withContext(Dispatchers.IO) { cachedBookInfo(this@ReaderViewModel) }
                if (cached != null) {
                    bookInfo = cached
                    SecurityManager.devLog("loadBookInfo: showing cached bookInfo bookId=${cached.bookId} chapters=${cached.chapters.size}")
                }

                val fresh = withContext(Dispatchers.IO) { freshBookInfo(this@ReaderViewModel, articleId) }
                // A failed fetch leaves the cached value shown.
                if (fresh == null) return@launch
                // Keep the cached list when the chapter ids are unchanged
                if (cached != null && cached.chapters.size == fresh.chapters.size) {
                    // Only the IDs and their order are compared, so changes to titles or book
                    // fields alone do not replace the cached value.
                    val oldIds = cached.chapters.map { it.articleId }
                    val newIds = fresh.chapters.map { it.articleId }
                    if (oldIds == newIds) {
                        SecurityManager.devLog("loadBookInfo: network data unchanged, keeping cache")
                        return@launch
                    }
                }
                bookInfo = fresh
                SecurityManager.devLog("loadBookInfo: updated from network, chapters=${fresh.chapters.size}")
            } catch (e: Exception) {
                SecurityManager.devLog("loadBookInfo error: ${e.message}")
            } finally {
                isLoadingBookInfo = false
            }
        }
    }

    /**
     * Blocking call. A response code of 0 means success; any other code, a missing field or an
     * exception gives null. Numbers arrive as Double and are cut to Int.
     */
    internal fun fetchBookInfoFromNetwork(articleId: Int): ArticleCache.BookInfo? {
        return try {
            val body = mapOf(
                "token" to UserSession.token,
                "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID,
                "article_id" to articleId
            )

            val result = articlePost("http://203.0.113.10:54726/api/app/an/a/api/get_book_by_article.php", body) ?: return null
            val resultCode = result["code"] as? Double ?: return null
            if (resultCode.toInt() != 0) return null

            val payload = result["data"] as? Map<String, Any> ?: return null
            // A missing book_id gives 0, and the side effects below then skip updating
            // currentBookId and the cache.
            val bookId = (payload["book_id"] as? Double)?.toInt() ?: 0

            // A chapter with missing fields gets ID 0, an empty title and sort value 0, which puts
            // it first after sorting.
            val chapterList = (payload["chapters"] as? List<Map<String, Any>>)?.map { ch ->
                ArticleCache.ChapterItem(
                    articleId = (ch["article_id"] as? Double)?.toInt() ?: 0,
                    articleTitle = (ch["article_title"] as? String) ?: "",
                    articleSort = (ch["article_sort"] as? Double)?.toInt() ?: 0
                )
            } ?: emptyList()

            val bookInfoMap = payload["bookinfo"] as? Map<String, Any>
            // Each field prefers the nested bookinfo object and then the top-level payload, with
            // an empty string as the last fallback.
            val bookName = (bookInfoMap?.get("book_title") as? String) ?: (payload["book_name"] as? String) ?: ""
            val bookCover = (bookInfoMap?.get("book_cover") as? String) ?: (payload["book_cover"] as? String) ?: ""
            val authorName = (bookInfoMap?.get("author_name") as? String) ?: (payload["author_name"] as? String) ?: ""
            // Falls back to the number of parsed chapters when the server sends no count.
            val articleCount = (payload["article_count"] as? Double)?.toInt() ?: chapterList.size

            val info = ArticleCache.BookInfo(
                bookId = bookId,
                bookName = bookName,
                bookCover = bookCover,
                authorName = authorName,
                articleCount = articleCount,
                chapters = chapterList.sortedBy { it.articleSort }
            )

            if (bookId > 0) {
                currentBookId = bookId
                ArticleCache.cacheBookInfo(bookId, info)
            }

            // Fills in the title only when none is known yet; an existing title is never
            // overwritten here.
            if (bookTitle.isBlank() && bookName.isNotBlank()) {
                bookTitle = bookName
            }

            info
        } catch (e: Exception) {
            SecurityManager.devLog("fetchBookInfoFromNetwork error: ${e.message}")
            null
        }
    }

    /**
     * Without a book ID the callback reports failure at once. A refresh already in flight makes
     * the call return silently, without invoking the callback.
     */
    fun refreshChapters(onResult: (Boolean, String) -> Unit) {
        if (currentBookId <= 0) { onResult(false, "书籍信息未加载"); return }
        if (isRefreshingChapters) return

        viewModelScope.launch {
            isRefreshingChapters = true
            try {
                val resultPair = withContext(Dispatchers.IO) {
                    fetchRefreshChapters(currentBookId)
                }
                if (resultPair != null) {
                    val message = resultPair.first
                    val addedCount = resultPair.second
                    onResult(true, message)
                    // Book info is reloaded only when chapters were actually added.
                    if (addedCount > 0) {
                        loadBookInfo(currentArticleId)
                    }
                } else {
                    onResult(false, "刷新失败，请稍后重试")
                }
            } catch (e: Exception) {
                onResult(false, "刷新失败：${e.message}")
            } finally {
                isRefreshingChapters = false
            }
        }
    }

    /**
     * Returns null only when there is no response or an exception occurs. A non-zero code returns
     * the server message with 0 added chapters. With code 0 and 3 added chapters, the message
     * names 3 and the count is 3.
     */
    internal fun fetchRefreshChapters(bookId: Int): Pair<String, Int>? {
        return try {
            val body = mapOf(
                "token" to UserSession.token,
                "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID,
                "book_id" to bookId
            )
            val result = articlePost("http://203.0.113.10:54726/api/app/an/a/api/refresh_chapters.php", body) ?: return null
            val code = (result["code"] as? Double)?.toInt() ?: -1
            val message = (result["message"] as? String) ?: "刷新失败"
            if (code == 0) {
                val data = result["data"] as? Map<String, Any>
                val addedCount = (data?.get("added_chapter_count") as? Double)?.toInt() ?: 0
                val formattedMessage = if (addedCount > 0) "刷新成功，新增${addedCount}章" else "刷新成功，暂无新章节"
                Pair(formattedMessage, addedCount)
            } else {
                Pair(message, 0)
            }
        } catch (e: Exception) {
            SecurityManager.devLog("fetchRefreshChapters error: ${e.message}")
            null
        }
    }

    /** Fetches the next chapter into ArticleCache ahead of the turn into it. */
    fun nextChapterPreload() {
        // The IDs are copied before the launch, so a later navigation does not change which
        // chapter is fetched.
        val bookId = currentBookId
        val nextId = nextArticleId
        // Skips the fetch when the next chapter is unknown or is already in ArticleCache.
        if (bookId <= 0 || nextId <= 0 || ArticleCache.getCachedArticle(bookId, nextId) != null) return
        viewModelScope.launch(Dispatchers.IO) { fetchFromNetwork(bookId, nextId) }
    }

    /**
     * The fetch runs on IO. Only a non-null result is applied, on the main dispatcher; failures
     * keep the neighbour state that was reset earlier.
     */
    fun loadNextArticleInfo(articleId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val resultData = fetchNextArticleInfo(articleId) ?: return@launch
                withContext(Dispatchers.Main) {
                    applyNextArticleInfo(this@ReaderViewModel, resultData)
                }
            } catch (e: Exception) {
                SecurityManager.devLog("loadNextArticleInfo error: ${e.message}")
            }
        }
    }

    /**
     * Neighbour IDs are 0 and titles are empty whenever the matching flag is false.
     */
    internal data class NextArticleResult(val hasPrev: Boolean, val hasNext: Boolean, val prevId: Int, val nextId: Int, val prevTitle: String, val nextTitle: String)

    private fun fetchNextArticleInfo(articleId: Int): NextArticleResult? {
        return try {
            val body = mapOf(
                "token" to UserSession.token,
                "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID,
                "article_id" to articleId
            )
            val result = articlePost("http://203.0.113.10:54726/api/app/an/a/api/get_next_article.php", body) ?: return null
            val code = result["code"] as? Double ?: return null
            if (code.toInt() != 0) return null
            val data = result["data"] as? Map<String, Any> ?: return null
            // Flags are read as JSON booleans and default to false. The next chapter's ID and
            // title come from article_id and article_title, and the previous chapter's from the
            // prev_ fields.
            val hasNext = data["has_next"] as? Boolean ?: false
            val hasPrev = data["has_prev"] as? Boolean ?: false
            val prevId = if (hasPrev) (data["prev_article_id"] as? Double)?.toInt() ?: 0 else 0
            val nextId = if (hasNext) (data["article_id"] as? Double)?.toInt() ?: 0 else 0
            val prevTitle = if (hasPrev) (data["prev_article_title"] as? String) ?: "" else ""
            val nextTitle = if (hasNext) (data["article_title"] as? String) ?: "" else ""
            NextArticleResult(hasPrev, hasNext, prevId, nextId, prevTitle, nextTitle)
        } catch (e: Exception) {
            SecurityManager.devLog("fetchNextArticleInfo error: ${e.message}")
            null
        }
    }

    /**
     * Order matters: savePosition runs while the old IDs are still set, so it stores the old
     * chapter's position. Tracking then restarts for the new chapter before any state is reset.
     */
    fun navigateToChapter(bookId: Int, articleId: Int) {
        if (isNavigatingChapter) return
        savePosition()
        startTracking(bookId, articleId)

        isNavigatingChapter = true
        currentBookId = bookId
        currentArticleId = articleId

        restoredCharOffset = 0
        restoredProgress = 0f
        restoredScrollIndex = -1
        restoredScrollPixelOffset = 0
        positionRestored = false
        currentCharOffset = 0
        readingProgress = 0f
        // The pager returns to its middle index and cached pages are dropped. The linear table is
        // not cleared here; it resets on its next access because the text in its key changes.
        currentPage = HALF_MAX
        pageCache.clear()
        // Empty text also makes savePosition a no-op until the new chapter's text is set.
        cleanedText = ""
        // The neighbours are the new chapter's only once loadNextArticleInfo answers for it.
        hasPrevChapter = false
        hasNextChapter = false
        prevArticleId = 0
        nextArticleId = 0
        prevArticleTitle = ""
        nextArticleTitle = ""

        // Only neighbour info is reloaded here; bookInfo keeps its current value.
        viewModelScope.launch {
            isLoading = true
            errorMsg = null
            try {
                val data = withContext(Dispatchers.IO) {
                    navigateChapterData(this@ReaderViewModel, bookId, articleId)
                }
                if (data != null) {
                    articleData = data
                    userScore = data.userScore
                    dpStatsMap = data.dpStats?.associate { it.dpIdx to it.count } ?: emptyMap()
                    isInBookshelf = BookshelfStatusStore.get(bookId) ?: (data.isInBookshelf == 1)
                    restoredCharOffset = ReadingPositionStore.getCharOffset(bookId, articleId)
                    restoredProgress = ReadingPositionStore.getProgress(bookId, articleId)
                    restoredScrollIndex = ReadingPositionStore.getScrollIndex(bookId, articleId)
                    restoredScrollPixelOffset = ReadingPositionStore.getScrollPixelOffset(bookId, articleId)
                    val localPositionRestored = !(restoredCharOffset <= 0 && restoredProgress <= 0f && restoredScrollIndex < 0)
                    if (!localPositionRestored && data.readProgress > 0) {
                        restoredProgress = data.readProgress.toFloat()
                    }
                    positionRestored = localPositionRestored || data.readProgress > 0
                    // As in loadArticle, only a positive saved offset replaces the 0 set above.
                    if (restoredCharOffset > 0) {
                        currentCharOffset = restoredCharOffset
                    }
                    LastReadStore.save(bookId, articleId, data.articleTitle, bookTitle, data.bookCover ?: "")
                }
                loadNextArticleInfo(articleId)
            } catch (e: Exception) {
                SecurityManager.devLog("navigateToChapter error: ${e.message}")
                if (errorMsg == null) errorMsg = "获取失败，请稍后重试"
            } finally {
                isLoading = false
                // Cleared in the same finally as isLoading, so a later navigation is allowed even
                // after an error.
                isNavigatingChapter = false
            }
        }
    }

    /**
     * Blocking, and it writes errorMsg. Readers below level 2 get a permission message and null.
     * Otherwise it returns a parsed cached copy at once and refreshes it in the background;
     * without a usable cache it fetches from the network.
     */
    internal fun fetchArticle(bookId: Int, articleId: Int): ArticleData? {
        if (UserSession.userInfo.level < 2) {
            errorMsg = "暂无看书权限，请前往个人中心领取"
            return null
        }

        SecurityManager.devLog("fetchArticle: bookId=$bookId, articleId=$articleId")

        val cachedJson = ArticleCache.getCachedArticle(bookId, articleId)
        if (cachedJson != null) {
            try {
                // With Map<String, Any>, Gson reads every JSON number as Double, which is why
                // parseArticleData reads numbers as Double.
                val type = object : com.google.gson.reflect.TypeToken<Map<String, Any>>() {}.type
                val body: Map<String, Any> = Gson().fromJson(cachedJson, type)
                SecurityManager.devLog("fetchArticle: showing cached version first, book=$bookId art=$articleId")
                val cachedData = parseArticleData(body)

                // Return the cached copy now and refresh it from the network in the background
                viewModelScope.launch(Dispatchers.IO) {
                    val freshData = fetchFromNetwork(bookId, articleId)
                    if (freshData != null && freshData.articleContent != cachedData.articleContent) {
                        SecurityManager.devLog("fetchArticle: content changed, updating to latest version")
                        withContext(Dispatchers.Main) {
                            if (currentArticleId == articleId) applyFreshArticle(this@ReaderViewModel, freshData)
                        }
                    } else {
                        SecurityManager.devLog("fetchArticle: content unchanged or network failed, keeping cache")
                    }
                }
                return cachedData
            } catch (e: Exception) {
                // A corrupt cache entry falls through to the network fetch below.
                SecurityManager.devLog("fetchArticle cache parse error: ${e.message}")
            }
        }

        val freshData = fetchFromNetwork(bookId, articleId)
        if (freshData != null) return freshData

        // Keeps the server message fetchFromNetwork may have set for a non-zero code.
        if (errorMsg == null) errorMsg = "网络连接失败，请检查网络"
        return null
    }

    /**
     * On code 0 with data, it parses the data, caches the raw JSON together with the title and
     * content length, and returns the article. A non-zero code sets errorMsg to the server
     * message; any other failure returns null and leaves errorMsg unchanged.
     */
    private fun fetchFromNetwork(bookId: Int, articleId: Int): ArticleData? {
        return try {
            val body = mapOf(
                "token" to UserSession.token,
                "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID,
                "book_id" to bookId,
                "article_id" to articleId
            )
            val result = articlePost("http://203.0.113.10:54726/api/app/an/a/api/get_article.php", body)
            if (result != null) {
                val code = (result["code"] as? Double)?.toInt() ?: -1
                val message = result["message"] as? String ?: "获取失败，请稍后重试"
                if (code == 0) {
                    val data = result["data"] as? Map<String, Any>
                    if (data != null) {
                        val articleData = parseArticleData(data)
                        val jsonStr = Gson().toJson(data)
                        val charCount = articleData.articleContent.length
                        ArticleCache.cacheArticle(
                            bookId,
                            articleId,
                            jsonStr,
                            articleTitle = articleData.articleTitle,
                            bookTitle = bookTitle,
                            bookCover = articleData.bookCover ?: "",
                            contentLength = charCount
                        )
                        return articleData
                    }
                } else {
                    errorMsg = message
                }
            }
            null
        } catch (e: Exception) {
            SecurityManager.devLog("fetchArticle network error: ${e.message}")
            null
        }
    }

    /**
     * Missing string fields become empty strings and missing numbers become 0. userScore,
     * articleRating, dpStats and bookCover stay null when their keys are absent.
     */
    private fun parseArticleData(data: Map<String, Any>): ArticleData {
        val dpStatsList = (data["dp_stats"] as? List<Map<String, Any>>)?.map { item ->
            DpStat(
                dpIdx = (item["dp_idx"] as? Double)?.toInt() ?: 0,
                count = (item["count"] as? Double)?.toInt() ?: 0
            )
        }
        val rating = (data["article_rating"] as? Map<String, Any>)?.let { rating ->
            ArticleRating(
                score = (rating["score"] as? Double)?.toFloat() ?: 0f,
                scoreNum = (rating["score_num"] as? Double)?.toInt() ?: 0,
                intro = rating["intro"] as? String ?: ""
            )
        }
        return ArticleData(
            articleId = (data["article_id"] as? Double)?.toLong() ?: 0L,
            articleTitle = data["article_title"] as? String ?: "",
            articleAbstract = data["article_abstract"] as? String ?: "",
            articleContent = data["article_content"] as? String ?: "",
            authorName = data["author_name"] as? String ?: "",
            authorAvatar = data["author_avatar"] as? String ?: "",
            isInBookshelf = (data["is_in_bookshelf"] as? Double)?.toInt() ?: 0,
            readProgress = (data["read_progress"] as? Double)?.toInt() ?: 0,
            userScore = (data["user_score"] as? Double)?.toFloat(),
            articleRating = rating,
            dpStats = dpStatsList,
            bookCover = data["book_cover"] as? String
        )
    }

    /**
     * Passes the reader's log tag through; a null result from the helper is passed on as null.
     */
    internal fun articlePost(url: String, params: Map<String, Any?>): Map<String, Any?>? = SecureRequestHelper.postEncryptedBlocking(
        url,
        params,
        SecureRequestHelper.Options(logTag = "readerArticlePost")
    )

    /**
     * The IDs are copied up front. The result's first value is success, the second is the message
     * and the third is the new score, which is stored only on success. The callback runs on the
     * main dispatcher.
     */
    fun submitRating(score: Float, onResult: (Boolean, String) -> Unit) {
        val articleId = currentArticleId
        val bookId = currentBookId
        if (articleId <= 0 || bookId <= 0) { onResult(false, "文章信息未加载"); return }
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    submitRatingResult(articleId, bookId, score)
                }
                if (result.first) userScore = result.third
                onResult(result.first, result.second)
            } catch (e: Exception) { SecurityManager.devLog("submitRating error: ${e.message}"); onResult(false, "网络错误") }
        }
    }

    /**
     * A call made while another toggle is running returns without invoking the callback.
     */
    fun toggleBookshelf(onResult: (Boolean, String) -> Unit) {
        val articleId = currentArticleId
        val bookId = currentBookId
        if (articleId <= 0 || bookId <= 0) { onResult(false, "书籍信息未加载"); return }
        if (isBookshelfOperating) return
        isBookshelfOperating = true
        // 2 removes from the bookshelf, 1 adds
        val action = if (isInBookshelf) 2 else 1
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    toggleBookshelfResult(bookId, articleId, action)
                }
                // The new status is also stored in BookshelfStatusStore, which loadArticle and
                // navigateToChapter prefer over the server flag.
                if (result.first) { isInBookshelf = result.third; BookshelfStatusStore.save(bookId, result.third) }
                onResult(result.first, result.second)
            } catch (e: Exception) { SecurityManager.devLog("toggleBookshelf error: ${e.message}"); onResult(false, "网络错误") }
            finally { isBookshelfOperating = false }
        }
    }

    /**
     * The result feeds effectiveHeight and the linear page table key, so it has to be measured
     * before pages are measured.
     */
    fun measureHeaderHeight(textMeasurer: TextMeasurer, containerWidthPx: Int) {
        val data = articleData ?: return
        firstPageHeaderHeightPx = measureFirstPageHeaderHeight(
            textMeasurer,
            containerWidthPx,
            data.articleTitle,
            data.articleRating,
            config,
            screenDensity
        )
    }

    /**
     * Caches the measurer and sizes, cancels precompute and measures the header before the
     * generation is bumped. The pass then gets the target offset and preferRestoredPosition for
     * choosing its start page.
     */
    fun initPagination(fullText: String, textMeasurer: TextMeasurer, containerWidthPx: Int, containerHeightPx: Int, targetCharOffset: Int = 0, preferRestoredPosition: Boolean = true) {
        SecurityManager.devLog("initPagination: targetCharOffset=$targetCharOffset currentCharOffset=$currentCharOffset restoredOffset=$restoredCharOffset")
        cachedWidthPx = containerWidthPx
        cachedHeightPx = containerHeightPx
        cachedTextMeasurer = textMeasurer
        precomputeJob?.cancel()

        measureHeaderHeight(textMeasurer, containerWidthPx)

        val generation = ++paginationGeneration
        viewModelScope.launch {
            initPaginationPass(generation, this@ReaderViewModel, preferRestoredPosition, targetCharOffset, textMeasurer, containerHeightPx, containerWidthPx, fullText)
        }
    }

    // The first page loses the space taken by the chapter header
    internal fun effectiveHeight(startOffset: Int): Int {
        // With a page height of 2000 and a header of 300, the first page gets 1700. A header of
        // 1950 would leave 50, which is raised to the minimum of 100.
        return if (startOffset == 0 && firstPageHeaderHeightPx > 0) {
            (cachedHeightPx - firstPageHeaderHeightPx).coerceAtLeast(100)
        } else cachedHeightPx
    }

    // Everything that changes page breaks; a different key invalidates the linear page table
    private fun currentLinearPageTableKey(): String {
        // The text hash catches edits that keep the same length. Any change to a listed setting,
        // including dpStatsMap or showDpIcon, produces a new key.
        return listOf(
            cleanedText.length,
            cleanedText.hashCode(),
            cachedWidthPx,
            cachedHeightPx,
            firstPageHeaderHeightPx,
            config.fontSize,
            config.fontId,
            config.lineHeightMultiplier,
            config.paragraphSpacing,
            config.letterSpacing,
            config.horizontalPadding,
            config.firstLineIndentEnabled,
            config.firstLineIndentCount,
            config.showDpIcon,
            dpStatsMap.hashCode()
        ).joinToString("|")
    }

    /**
     * Every read and write of the table calls this first, so a layout change is noticed lazily on
     * the next access and not at the moment the setting changes.
     */
    internal fun resetLinearPageTableIfNeeded() {
        val key = currentLinearPageTableKey()
        if (key == linearPageTableKey) return
        linearPageTable.clear()
        linearPageTableKey = key
        currentLinearPageIndex = -1
        knownLinearPageCount = 0
        isLinearPageTableComplete = false
    }

    /**
     * The table is complete when its last page ends at or past the text length, for example a
     * 10000-char text whose last page ends at 10000. Empty text is never complete.
     */
    private fun refreshLinearPageTableStats() {
        knownLinearPageCount = linearPageTable.size
        isLinearPageTableComplete = linearPageTable.lastOrNull()?.let { last ->
            cleanedText.isNotEmpty() && last.endOffset >= cleanedText.length
        } ?: false
    }

    // Only pages that continue the table from its end are appended
    internal fun rememberLinearPage(page: PageInfo) {
        // Empty pages are never stored.
        if (page.text.isEmpty()) return
        resetLinearPageTableIfNeeded()
        val last = linearPageTable.lastOrNull()
        when {
            // If the table ends at 1200, a page starting at 1200 is appended. A copy of an
            // existing page does nothing, and any page that leaves a gap, such as one starting at
            // 3000, is ignored.
            last == null && page.startOffset == 0 -> linearPageTable.add(page)
            last != null && page.startOffset == last.endOffset -> linearPageTable.add(page)
            linearPageTable.any { it.startOffset == page.startOffset && it.endOffset == page.endOffset } -> Unit
        }
        refreshLinearPageTableStats()
    }

    /**
     * Clears the index for a missing or empty page. Otherwise it looks the page up by both start
     * and end, so a page broken at a different point gives -1.
     */
    private fun updateCurrentLinearPageStats(page: PageInfo?) {
        if (page == null || page.text.isEmpty()) {
            currentLinearPageIndex = -1
            refreshLinearPageTableStats()
            return
        }
        resetLinearPageTableIfNeeded()
        currentLinearPageIndex = linearPageTable.indexOfFirst {
            it.startOffset == page.startOffset && it.endOffset == page.endOffset
        }
        refreshLinearPageTableStats()
    }

    /**
     * Returns the table page that starts at startOffset, extending the table forward from its end
     * as needed. If the table ends at 800 and 1600 is requested, it measures 800–1600, appends it,
     * then measures and returns the page that starts at 1600. It returns null if startOffset falls
     * inside a page.
     */
    internal fun getLinearPageAtStart(startOffset: Int, textMeasurer: TextMeasurer): PageInfo? {
        if (startOffset < 0 || cachedWidthPx <= 0 || cachedHeightPx <= 0 || cleanedText.isBlank()) return null
        resetLinearPageTableIfNeeded()
        linearPageTable.firstOrNull { it.startOffset == startOffset }?.let { return it }

        var cursor = linearPageTable.lastOrNull()?.endOffset ?: 0
        // A table that already ends past startOffset without a matching start means the offset
        // lies inside a page.
        if (cursor > startOffset) return null

        while (cursor <= startOffset && cursor < cleanedText.length) {
            val measured = measureSinglePage(
                cleanedText = cleanedText,
                config = config,
                textMeasurer = textMeasurer,
                containerWidthPx = cachedWidthPx,
                containerHeightPx = effectiveHeight(cursor),
                startOffset = cursor,
                dpStatsMap = dpStatsMap
            )
            // Stops on a measurement that makes no progress, so the loop cannot spin forever.
            if (measured.text.isEmpty() || measured.endOffset <= cursor) return null
            rememberLinearPage(measured)
            if (measured.startOffset == startOffset) return measured
            if (measured.endOffset > startOffset) return null
            cursor = measured.endOffset
        }
        return null
    }

    /**
     * Mirror of getLinearPageAtStart for page ends. It returns the table page ending exactly at
     * endOffset, or null when endOffset falls inside a page.
     */
    internal fun getLinearPageEndingAt(endOffset: Int, textMeasurer: TextMeasurer): PageInfo? {
        if (endOffset <= 0 || cachedWidthPx <= 0 || cachedHeightPx <= 0 || cleanedText.isBlank()) return null
        resetLinearPageTableIfNeeded()
        linearPageTable.firstOrNull { it.endOffset == endOffset }?.let { return it }

        var cursor = linearPageTable.lastOrNull()?.endOffset ?: 0
        if (cursor > endOffset) return null

        while (cursor < endOffset && cursor < cleanedText.length) {
            val measured = measureSinglePage(
                cleanedText = cleanedText,
                config = config,
                textMeasurer = textMeasurer,
                containerWidthPx = cachedWidthPx,
                containerHeightPx = effectiveHeight(cursor),
                startOffset = cursor,
                dpStatsMap = dpStatsMap
            )
            if (measured.text.isEmpty() || measured.endOffset <= cursor) return null
            rememberLinearPage(measured)
            if (measured.endOffset == endOffset) return measured
            if (measured.endOffset > endOffset) return null
            cursor = measured.endOffset
        }
        return null
    }

    /**
     * Serves cached pages first. A computed empty page means the start or end of the text; it is
     * not cached, and null is returned for it.
     */
    fun getPageContent(pagerIndex: Int): PageInfo? {
        pageCache[pagerIndex]?.let { return it }
        val textMeasurer = cachedTextMeasurer ?: return null
        if (cleanedText.isBlank() || cachedWidthPx <= 0 || cachedHeightPx <= 0) return null

        val resolved = computePage(pagerIndex, textMeasurer) ?: return null
        if (resolved.text.isNotEmpty()) {
            pageCache[pagerIndex] = resolved
            updateAvgCharsPerPage(resolved)
        }
        return resolved.takeIf { it.text.isNotEmpty() }
    }

    // Measures forward from a cached page up to 5 before, else backward from a cached page up to 5 after
    private fun computePage(pagerIndex: Int, textMeasurer: TextMeasurer): PageInfo? {
        // Looks for an anchor among the five pages before. From it, each missing page starts at
        // the previous page's end, and the table's copy is used when there is one so breaks agree
        // with the table. For example, with page 100 cached, a request for 102 measures 101 and
        // then 102.
        for (i in (pagerIndex - 1) downTo (pagerIndex - 5).coerceAtLeast(0)) {
            val prevPage = pageCache[i] ?: continue
            var current = prevPage
            for (j in (i + 1)..pagerIndex) {
                val cached = pageCache[j]
                current = if (cached != null) {
                    cached
                } else {
                    if (current.endOffset >= cleanedText.length) {
                        // Signals the end of the text. This empty page is not cached, so a later
                        // call asks again.
                        return PageInfo(text = "", startOffset = current.endOffset, endOffset = current.endOffset, isContinuation = false)
                    }
                    val measured = getLinearPageAtStart(current.endOffset, textMeasurer)
                        ?: measureSinglePage(
                            cleanedText = cleanedText,
                            config = config,
                            textMeasurer = textMeasurer,
                            containerWidthPx = cachedWidthPx,
                            containerHeightPx = effectiveHeight(current.endOffset),
                            startOffset = current.endOffset,
                            dpStatsMap = dpStatsMap
                        )
                    if (measured.text.isEmpty()) return measured
                    rememberLinearPage(measured)
                    pageCache[j] = measured
                    measured
                }
                if (j == pagerIndex) break
            }
            return pageCache[pagerIndex]
        }

        // Otherwise it anchors on a page up to five after and walks backwards: each missing page
        // must end where the next one starts. When neither the table nor measurePreviousPage finds
        // one, an empty page at 0 marks the start of the text.
        for (i in (pagerIndex + 1)..(pagerIndex + 5).coerceAtMost(Int.MAX_VALUE)) {
            val nextPage = pageCache[i] ?: continue
            var current = nextPage
            for (j in i - 1 downTo pagerIndex) {
                val cached = pageCache[j]
                current = if (cached != null) {
                    cached
                } else {
                    val measured = getLinearPageEndingAt(current.startOffset, textMeasurer)
                        ?: measurePreviousPage(cleanedText, config, textMeasurer, cachedWidthPx, effectiveHeight(current.startOffset), current.startOffset, avgCharsPerPage, dpStatsMap)
                        ?: return PageInfo(text = "", startOffset = 0, endOffset = 0, isContinuation = false)
                    rememberLinearPage(measured)
                    pageCache[j] = measured
                    measured
                }
                if (j == pagerIndex) break
            }
            return pageCache[pagerIndex]
        }
        // Null when nothing within five pages either side is cached. Pages further away are
        // reached only through initPagination.
        return null
    }

    /**
     * Offset and progress change only if the new page is already cached. Precompute around it
     * starts whenever a measurer exists.
     */
    fun onPageChanged(pagerIndex: Int) {
        currentPage = pagerIndex
        pageCache[pagerIndex]?.let { page ->
            if (page.text.isNotEmpty()) { currentCharOffset = page.startOffset; updateProgress() }
        }
        val textMeasurer = cachedTextMeasurer ?: return
        startPrecompute(pagerIndex, textMeasurer)
    }

    /**
     * Replaces any running precompute, and the job records the generation current at launch.
     */
    internal fun startPrecompute(centerPage: Int, textMeasurer: TextMeasurer) {
        precomputeJob?.cancel()
        val gen = paginationGeneration
        precomputeJob = viewModelScope.launch(Dispatchers.Main) {
            precomputeAround(gen, centerPage, textMeasurer)
        }
    }

    // Exponential moving average of the characters per page
    internal fun updateAvgCharsPerPage(page: PageInfo) {
        val len = page.endOffset - page.startOffset
        // Averages 70% old and 30% new: an average of 400 and a page of 600 give 280 + 180 = 460.
        // The result is kept between 100 and 2000.
        if (len > 0) avgCharsPerPage = (avgCharsPerPage * 0.7 + len * 0.3).toInt().coerceIn(100, 2000)
    }

    /**
     * Progress is taken at the current page's end, so the last page reads 100. A 10000-char text
     * with the page ending at 2500 gives 25%. Without a cached page, currentCharOffset is used
     * instead.
     */
    internal fun updateProgress() {
        val current = pageCache[currentPage]
        updateCurrentLinearPageStats(current)
        val endOffset = if (current != null && current.endOffset > currentCharOffset) {
            current.endOffset
        } else {
            currentCharOffset
        }
        readingProgress = if (cleanedText.isNotEmpty()) {
            (endOffset.toFloat() / cleanedText.length * 100f).coerceIn(0f, 100f)
        } else 0f
    }

    /**
     * Used in scroll mode, where the UI computes the percent itself; it is clamped to 0–100.
     */
    fun updateScrollProgress(percent: Float) {
        readingProgress = percent.coerceIn(0f, 100f)
    }

    /**
     * Keeps the reader on the same text by passing currentCharOffset as the target.
     */
    fun rePaginate(textMeasurer: TextMeasurer, containerWidthPx: Int, containerHeightPx: Int) {
        val data = articleData ?: return
        val content = data.articleContent ?: return
        initPagination(content, textMeasurer, containerWidthPx, containerHeightPx, currentCharOffset)
    }

    /**
     * Nothing changes when the next page is missing or empty. nextPage, prevPage and goToPage move
     * state directly, unlike goToNextPage, which only asks the UI to move.
     */
    fun nextPage() {
        val page = getPageContent(currentPage + 1)
        if (page != null && page.text.isNotEmpty()) {
            currentPage++; currentCharOffset = page.startOffset; updateProgress()
        }
    }

    fun prevPage() {
        val page = getPageContent(currentPage - 1)
        if (page != null && page.text.isNotEmpty()) {
            currentPage--; currentCharOffset = page.startOffset; updateProgress()
        }
    }

    fun goToPage(pagerIndex: Int) {
        val page = getPageContent(pagerIndex)
        if (page != null && page.text.isNotEmpty()) {
            currentPage = pagerIndex; currentCharOffset = page.startOffset; updateProgress()
        }
    }

    /**
     * Computes and caches the next page first. When it is missing or empty, the last-page hint is
     * shown; otherwise the pager UI is asked to move by +1.
     */
    fun goToNextPage() {
        val page = getPageContent(currentPage + 1)
        if (page == null || page.text.isEmpty()) { showBoundaryHint(false); return }
        _pageNavRequest.tryEmit(1)
    }
    fun goToPreviousPage() {
        val page = getPageContent(currentPage - 1)
        if (page == null || page.text.isEmpty()) { showBoundaryHint(true); return }
        _pageNavRequest.tryEmit(-1)
    }
    fun scrollUp() { _scrollNavRequest.tryEmit(-1) }
    fun scrollDown() { _scrollNavRequest.tryEmit(1) }

    fun showBoundaryHint(isFirst: Boolean) { _boundaryHint.tryEmit(isFirst) }

    /**
     * Scroll mode only records the percent and forwards it. Paged mode turns it into an offset:
     * 50% of a 10001-char text gives 5000, and 100% is clamped to the last character. The offset
     * is then aligned to its page start and the chapter is paginated again.
     */
    fun seekToProgress(percent: Float) {
        if (config.readingMode == ReadingMode.SCROLL) {
            readingProgress = percent.coerceIn(0f, 100f)
            _scrollSeekRequest.tryEmit(percent)
            return
        }

        if (cleanedText.isBlank()) return

        val targetOffset = ((percent.coerceIn(0f, 100f) / 100f) * cleanedText.length).toInt()
            .coerceIn(0, cleanedText.length - 1)
        val content = articleData?.articleContent ?: return
        val textMeasurer = cachedTextMeasurer ?: return
        val alignedOffset = resolveSeekTargetPageStart(targetOffset, textMeasurer)
        initPagination(content, textMeasurer, cachedWidthPx, cachedHeightPx, alignedOffset)
    }

    // Aligns an offset to the start of the linear page that contains it
    internal fun resolveSeekTargetPageStart(targetOffset: Int, textMeasurer: TextMeasurer): Int {
        // Offsets at or below 0, or an unknown layout, map to 0.
        if (targetOffset <= 0 || cachedWidthPx <= 0 || cachedHeightPx <= 0) return 0
        resetLinearPageTableIfNeeded()

        // Picks the first page ending past the target or the page that reaches the end of the
        // text. In a table 0–800, 800–1600, a target of 1000 gives 800.
        linearPageTable.firstOrNull { page ->
            targetOffset < page.endOffset || page.endOffset >= cleanedText.length
        }?.let { return it.startOffset.coerceIn(0, cleanedText.length - 1) }

        var cursor = linearPageTable.lastOrNull()?.endOffset ?: 0
        while (cursor < cleanedText.length) {
            val measured = measureSinglePage(
                cleanedText = cleanedText,
                config = config,
                textMeasurer = textMeasurer,
                containerWidthPx = cachedWidthPx,
                containerHeightPx = effectiveHeight(cursor),
                startOffset = cursor,
                dpStatsMap = dpStatsMap
            )
            // When measurement stalls, the unaligned target, clamped into the text, is used as the
            // start.
            if (measured.text.isEmpty() || measured.endOffset <= cursor) break
            rememberLinearPage(measured)
            if (targetOffset < measured.endOffset || measured.endOffset >= cleanedText.length) {
                return measured.startOffset.coerceIn(0, cleanedText.length - 1)
            }
            cursor = measured.endOffset
        }
        return targetOffset.coerceIn(0, cleanedText.length - 1)
    }

    /**
     * Paged mode only, and it needs a known layout. preferRestoredPosition false makes the
     * paragraph position win over any restored position.
     */
    fun jumpToParagraphDPIndex(dpIndex: Int) {
        if (config.readingMode == ReadingMode.SCROLL || cleanedText.isBlank()) return
        val content = articleData?.articleContent ?: return
        val textMeasurer = cachedTextMeasurer ?: return
        if (cachedWidthPx <= 0 || cachedHeightPx <= 0) return

        val targetOffset = paragraphDpIndexToCharOffset(cleanedText, dpIndex)
        val alignedOffset = resolveSeekTargetPageStart(targetOffset, textMeasurer)
        SecurityManager.devLog("TTS jumpToParagraphDPIndex dpIndex=$dpIndex offset=$targetOffset pageStart=$alignedOffset")
        initPagination(content, textMeasurer, cachedWidthPx, cachedHeightPx, alignedOffset, preferRestoredPosition = false)
    }
    /**
     * Returns currentCharOffset as is, a character offset rather than a percent.
     */
    val readingProgress_2: Int get() = currentCharOffset

    fun onFontChanged(newFontId: String) {
        fontUsageTracker.onFontChanged(newFontId)
    }

    /**
     * Order: the font tracker is closed first, then the position is saved, then the session and
     * progress trackers stop.
     */
    override fun onCleared() {
        super.onCleared()
        fontUsageTracker.onLeave()
        savePosition()
        sessionTracker.stop()
        progressReporter.stop()
    }
}
