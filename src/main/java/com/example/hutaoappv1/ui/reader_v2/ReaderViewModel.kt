/*
 * Holds the state of a novel reader screen: it fetches a chapter (cache first, then network),
 * restores the saved reading spot, and splits the cleaned chapter text into pages measured with a
 * Compose TextMeasurer. Pages live in two stores: pageCache maps pager indices, centred on
 * HALF_MAX, to pages, while linearPageTable is a gap-free run of pages measured from offset 0 that
 * supplies page numbers and a total count. initPagination must run first, once a text measurer and
 * container size exist; it places the first page at HALF_MAX, and getPageContent, onPageChanged
 * and startPrecompute then grow the cache outward. A generation counter discards pagination work
 * started before a newer request, and SharedFlows carry one-shot navigation events to the UI.
 */
package com.example.hutaoappv1.ui.reader_v2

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
import com.google.gson.reflect.TypeToken
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * The Compose-state fields below are observed by the UI; restricted setters keep writes inside
 * this class, or inside the module for the internal ones.
 */
class ReaderViewModel : ViewModel() {

    /**
     * Settings are loaded from ReaderConfigStore once, at construction; their layout values are
     * part of the linear page table key, so after they change a new pagination rebuilds the table.
     */
    val config = ReaderConfig().also { ReaderConfigStore.load(it) }

    /**
     * The three trackers get viewModelScope, so their coroutines end when this ViewModel is
     * cleared; onCleared also stops them explicitly after saving the position.
     */
    val fontUsageTracker = FontUsageTracker(viewModelScope)

    val sessionTracker = ReadingSessionTracker(viewModelScope)

    val progressReporter = ReadingProgressReporter(viewModelScope)

    /**
     * Raw chapter as fetched; its articleContent, not cleanedText, is what initPagination
     * receives, and the background refresh in fetchArticle may later replace it with newer
     * content.
     */
    var articleData by mutableStateOf<ArticleData?>(null)
        internal set
    var userScore by mutableStateOf<Float?>(null)
    /**
     * Paragraph index to comment count, built from dpStats; it is passed to every page measurement
     * and is part of the page table key, so a new map invalidates the linear table.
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
     * Output of cleanText on articleContent; every offset in this class (currentCharOffset, page
     * start and end) indexes into this string, not into the raw content.
     */
    var cleanedText by mutableStateOf("")
        internal set
    /**
     * Start offset of the page on screen in paged mode; savePosition persists it and a positive
     * restoredCharOffset seeds it on load.
     */
    var currentCharOffset by mutableIntStateOf(0)
        internal set
    /**
     * Percent from 0 to 100; paged mode derives it in updateProgress, while scroll mode receives
     * it from the UI through updateScrollProgress.
     */
    var readingProgress by mutableFloatStateOf(0f)
        internal set
    var isSeekingProgress by mutableStateOf(false)
        internal set
    /**
     * Pager indices start at HALF_MAX so the pager can move about a billion pages in either
     * direction from the first measured page without going negative; only the distance from this
     * start matters.
     */
    var currentPage by mutableIntStateOf(HALF_MAX)
    /**
     * Bumped after each completed initPagination, so observers learn that the cached pages were
     * replaced even when currentPage stayed at HALF_MAX.
     */
    var pageContentVersion by mutableIntStateOf(0)
        internal set
    /**
     * Zero-based position of the current page within linearPageTable, or -1 when that page is not
     * in the table.
     */
    var currentLinearPageIndex by mutableIntStateOf(-1)
        internal set
    var knownLinearPageCount by mutableIntStateOf(0)
        internal set
    var isLinearPageTableComplete by mutableStateOf(false)
        internal set
    /**
     * Pages keyed by pager index; it is cleared on every initPagination and navigateToChapter, so
     * its entries only describe the current text and layout.
     */
    internal val pageCache = ConcurrentHashMap<Int, PageInfo>()
    /**
     * Contiguous pages measured from offset 0, each starting where the previous one ended; it
     * supplies page numbers and acts as a memo, so repeated seeks do not re-measure from the
     * start.
     */
    private val linearPageTable = mutableListOf<PageInfo>()
    /**
     * Signature of the text and layout the table was built for, as produced by
     * currentLinearPageTableKey.
     */
    private var linearPageTableKey = ""
    var pageTextWidthPx by mutableIntStateOf(0)
        private set

    /** 首页 header 高度（px），首页的文本可用高度 = cachedHeightPx - 此值 */
    var firstPageHeaderHeightPx by mutableIntStateOf(0)
        private set

    /**
     * Running estimate of characters per page, kept within 100..2000; measurePreviousPage receives
     * it as a size hint when measuring backwards.
     */
    internal var avgCharsPerPage = 400

    /**
     * Event flows with no replay and one buffer slot: tryEmit from the non-suspending methods
     * below never blocks, and an event emitted while nothing collects is dropped rather than
     * delivered later.
     */
    private val _pageNavRequest = MutableSharedFlow<Int>(replay = 0, extraBufferCapacity = 1)
    val pageNavRequest: SharedFlow<Int> = _pageNavRequest.asSharedFlow()
    private val _scrollNavRequest = MutableSharedFlow<Int>(replay = 0, extraBufferCapacity = 1)
    val scrollNavRequest: SharedFlow<Int> = _scrollNavRequest.asSharedFlow()
    private val _scrollSeekRequest = MutableSharedFlow<Float>(replay = 0, extraBufferCapacity = 1)
    val scrollSeekRequest: SharedFlow<Float> = _scrollSeekRequest.asSharedFlow()
    /**
     * Holds the last scroll-mode seek target as state alongside the event;
     * consumePendingScrollSeekPercent or finishScrollSeek clears it.
     */
    var pendingScrollSeekPercent by mutableStateOf<Float?>(null)
        private set
    private val _boundaryHint = MutableSharedFlow<Boolean>(replay = 0, extraBufferCapacity = 1)
    val boundaryHint: SharedFlow<Boolean> = _boundaryHint.asSharedFlow()

    var bookInfo by mutableStateOf<ArticleCache.BookInfo?>(null)
        private set
    var isLoadingBookInfo by mutableStateOf(false)
        private set
    var isRefreshingChapters by mutableStateOf(false)
        private set

    /**
     * Neighbour chapter links filled by loadNextArticleInfo; ids are 0 and titles empty when the
     * matching flag is false.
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
     * Guards navigateToChapter against a second call while a load is still in flight.
     */
    var isNavigatingChapter by mutableStateOf(false)
        private set

    /**
     * Saved position read from ReadingPositionStore on load. initPagination prefers
     * restoredCharOffset when it is positive unless told otherwise; the scroll index and pixel
     * offset are for scroll mode.
     */
    internal var restoredCharOffset = 0
    var restoredProgress = 0f
        private set
    var restoredScrollIndex = -1
        private set
    var restoredScrollPixelOffset = 0
        private set
    /**
     * True when either a local position or a positive server progress was found; navigateToChapter
     * and loadLocalText reset it.
     */
    var positionRestored = false
        private set

    /**
     * Last scroll list position reported by the UI; savePosition stores it together with the char
     * offset.
     */
    var lastScrollIndex = -1
    var lastScrollPixelOffset = 0

    /**
     * Layout inputs remembered from the last initPagination, so later page requests can measure
     * without the caller passing them again.
     */
    private var cachedHeightPx = 0
    private var cachedTextMeasurer: TextMeasurer? = null
    internal var cachedWidthPx = 0
    private var currentArticleId = 0
    internal var currentBookId = 0
    /**
     * Incremented by each initPagination. Coroutines capture the value at launch and stop once it
     * no longer matches, so only the newest pagination writes its results.
     */
    internal var paginationGeneration = 0
    /**
     * Only one precompute job is kept; a new startPrecompute or initPagination cancels the
     * previous one.
     */
    private var precomputeJob: Job? = null

    /**
     * Set by the UI; passed as the density when measuring the first-page header.
     */
    var screenDensity = 1f

    /**
     * One-based number for display, or 0 when the current page is not in the linear table.
     */
    val currentLinearPageNumber: Int
        get() = if (currentLinearPageIndex >= 0) currentLinearPageIndex + 1 else 0

    /**
     * Reported only once the table reaches the end of the text; until then the total is unknown
     * and 0 is returned.
     */
    val totalLinearPageCount: Int
        get() = if (isLinearPageTableComplete) knownLinearPageCount else 0

    /**
     * Loads a chapter by id. The title hint is applied before the fetch starts, and the font
     * tracker counts the chapter even if the fetch fails. Ids are stored at once, so savePosition
     * and the other id checks target this chapter from now on.
     */
    fun loadArticle(bookId: Int, articleId: Int, bookTitleHint: String = "") {
        if (bookTitleHint.isNotEmpty()) {
            bookTitle = bookTitleHint
        }
        fontUsageTracker.onChapterEnter(config.fontId)
        currentBookId = bookId
        currentArticleId = articleId
        viewModelScope.launch {
            isLoading = true
            errorMsg = null
            try {
                // fetchArticle blocks on cache or network access, so it runs on the IO dispatcher;
                // on failure it returns null and may set errorMsg.
                val data = withContext(Dispatchers.IO) { fetchArticle(bookId, articleId) }
                if (data != null) {
                    articleData = data
                    userScore = data.userScore
                    dpStatsMap = data.dpStats?.associate { it.dpIdx to it.count } ?: emptyMap()
                    // A locally saved bookshelf state wins over the server flag, and the server
                    // flag counts only when it equals 1.
                    isInBookshelf = BookshelfStatusStore.get(bookId) ?: (data.isInBookshelf == 1)
                    restoredCharOffset = ReadingPositionStore.getCharOffset(bookId, articleId)
                    restoredProgress = ReadingPositionStore.getProgress(bookId, articleId)
                    restoredScrollIndex = ReadingPositionStore.getScrollIndex(bookId, articleId)
                    restoredScrollPixelOffset = ReadingPositionStore.getScrollPixelOffset(bookId, articleId)
                    // Position priority: any saved local value (offset, percent or scroll index)
                    // comes first, and only when none exists is the server's readProgress used as
                    // a percent. Example: nothing saved locally and readProgress 42 give
                    // restoredProgress 42.0 with offset 0.
                    val hasLocalPosition = restoredCharOffset > 0 || restoredProgress > 0f || restoredScrollIndex >= 0
                    if (!hasLocalPosition && data.readProgress > 0) {
                        restoredProgress = data.readProgress.toFloat()
                        SecurityManager.devLog("loadArticle: new device, using server progress=${data.readProgress}%")
                    }
                    positionRestored = hasLocalPosition || data.readProgress > 0
                    // Only a positive offset overrides currentCharOffset; a restore based on
                    // percent alone leaves it unchanged.
                    if (restoredCharOffset > 0) {
                        currentCharOffset = restoredCharOffset
                    }
                    SecurityManager.devLog(
                        "loadArticle: restored offset=$restoredCharOffset progress=${"%.1f".format(restoredProgress)}% " +
                            "scrollIdx=$restoredScrollIndex scrollPx=$restoredScrollPixelOffset localPos=$hasLocalPosition"
                    )
                    // Records this chapter with its title, the book title and the cover in
                    // LastReadStore.
                    LastReadStore.save(bookId, articleId, data.articleTitle, bookTitle, data.bookCover ?: "")
                }
                // Book info and neighbour links are requested even when data is null; both methods
                // launch their own coroutines, and this one does not wait for them.
                loadBookInfo(articleId)
                loadNextArticleInfo(articleId)
            } catch (e: Exception) {
                SecurityManager.devLog("loadArticle error: ${e.javaClass.simpleName}: ${e.message}")
                // A message already set by fetchArticle is kept; the generic message is only a
                // fallback.
                if (errorMsg == null) errorMsg = "获取失败，请稍后重试"
            } finally {
                isLoading = false
            }
        }
    }

    /**
     * Shows plain text that belongs to no book. Ids are set to 0, so savePosition, the cache
     * methods, rating, bookshelf and chapter refresh all return early, and every chapter, position
     * and book field is reset. Pagination is not started here.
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

    fun startTracking(bookId: Int, articleId: Int) {
        // The lambda reads readingProgress each time it is called, so both trackers see the live
        // percent truncated to an integer; for example 67.9 becomes 67.
        val pct: () -> Int = { readingProgress.toInt() }
        sessionTracker.start(bookId, articleId, pct)
        progressReporter.start(bookId, articleId, pct)
    }

    fun pauseTracking() { sessionTracker.pause(); progressReporter.pause() }
    fun resumeTracking() { sessionTracker.resume(); progressReporter.resume() }

    /**
     * Skipped for local text (ids 0) and before pagination has produced cleanedText, so a zero
     * offset from an unpaginated chapter is never written over a saved one.
     */
    fun savePosition() {
        if (currentBookId > 0 && currentArticleId > 0 && cleanedText.isNotBlank()) {
            ReadingPositionStore.save(currentBookId, currentArticleId, currentCharOffset, readingProgress, lastScrollIndex, lastScrollPixelOffset)
        }
    }

    /**
     * Returns true when the chapter ends up permanently cached. An existing cache entry is only
     * promoted; otherwise the current articleData is serialized and stored as permanent.
     */
    fun cacheCurrentArticle(): Boolean {
        if (currentBookId <= 0 || currentArticleId <= 0) return false
        if (ArticleCache.isCached(currentBookId, currentArticleId)) {
            ArticleCache.makePermanent(currentBookId, currentArticleId)
            return true
        }
        val ad = articleData ?: return false
        // Numbers are stored as Double because parseArticleData reads every number with as?
        // Double, which is the type Gson produces for numbers when parsing into Map<String, Any>.
        // Only the listed fields are written, so a chapter read back from this entry has no user
        // score, rating or paragraph stats.
        val dataMap = mapOf(
            "article_id" to ad.articleId.toDouble(), "article_title" to ad.articleTitle,
            "article_abstract" to ad.articleAbstract, "article_content" to ad.articleContent,
            "author_name" to ad.authorName, "author_avatar" to ad.authorAvatar,
            "is_in_bookshelf" to ad.isInBookshelf.toDouble(), "read_progress" to ad.readProgress.toDouble(),
            "book_cover" to (ad.bookCover ?: "")
        )
        val jsonStr = Gson().toJson(dataMap)
        ArticleCache.cacheArticle(currentBookId, currentArticleId, jsonStr, permanent = true, articleTitle = ad.articleTitle, bookTitle = bookTitle, bookCover = ad.bookCover ?: "")
        return true
    }

    fun removeCacheCurrentArticle() {
        if (currentBookId > 0 && currentArticleId > 0) ArticleCache.removePermanent(currentBookId, currentArticleId)
    }

    /**
     * Checks the permanent flag through isPermanent, not mere presence through isCached;
     * cacheCurrentArticle treats these two states differently as well.
     */
    fun isCurrentArticleCached(): Boolean {
        return currentBookId > 0 && currentArticleId > 0 && ArticleCache.isPermanent(currentBookId, currentArticleId)
    }

    /**
     * Two-stage load: a cached BookInfo is shown at once, and the network copy replaces it only
     * when the ordered chapter ids differ. Example: cached ids [5,6,7] against network [5,6,7,8]
     * differ in size, so the network copy is shown; a title-only change with the same ids keeps
     * the cached copy.
     */
    fun loadBookInfo(articleId: Int) {
        viewModelScope.launch {
            isLoadingBookInfo = true
            try {
                // Reads by currentBookId, which fetchBookInfoFromNetwork may then update from the
                // response during the same load.
                val cached = withContext(Dispatchers.IO) { ArticleCache.getCachedBookInfo(currentBookId) }
                if (cached != null) {
                    bookInfo = cached
                    SecurityManager.devLog("loadBookInfo: showing cached bookInfo bookId=${cached.bookId} chapters=${cached.chapters.size}")
                }

                val networkInfo = withContext(Dispatchers.IO) { fetchBookInfoFromNetwork(articleId) }
                if (networkInfo != null) {
                    val sameData = cached != null
                        && cached.chapters.size == networkInfo.chapters.size
                        && cached.chapters.map { it.articleId } == networkInfo.chapters.map { it.articleId }
                    if (!sameData) {
                        bookInfo = networkInfo
                        SecurityManager.devLog("loadBookInfo: updated from network, chapters=${networkInfo.chapters.size}")
                    } else {
                        SecurityManager.devLog("loadBookInfo: network data unchanged, keeping cache")
                    }
                }
            } catch (e: Exception) { SecurityManager.devLog("loadBookInfo error: ${e.message}") }
            finally { isLoadingBookInfo = false }
        }
    }

    /**
     * Called on the IO dispatcher by loadBookInfo. Besides returning the info, it sets
     * currentBookId and caches the info when the response carries a positive book id, and it fills
     * bookTitle if that is still blank.
     */
    internal fun fetchBookInfoFromNetwork(articleId: Int): ArticleCache.BookInfo? {
        try {
            val result = articlePost("http://203.0.113.10:54726/api/app/an/a/api/get_book_by_article.php", mapOf(
                "token" to UserSession.token, "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID, "article_id" to articleId
            )) ?: return null
            // Any code other than 0 yields null, including a missing or non-numeric one, which is
            // read as -1.
            if (((result["code"] as? Double)?.toInt() ?: -1) != 0) return null
            val data = result["data"] as? Map<String, Any?> ?: return null
            val bookId = (data["book_id"] as? Double)?.toInt() ?: 0
            // Each chapter field falls back to 0 or an empty title when it is missing or has
            // another type.
            val chapters = (data["chapters"] as? List<Map<String, Any?>>)?.map {
                ArticleCache.ChapterItem(
                    (it["article_id"] as? Double)?.toInt() ?: 0,
                    (it["article_title"] as? String) ?: "",
                    (it["article_sort"] as? Double)?.toInt() ?: 0
                )
            } ?: emptyList()
            val bookinfo = data["bookinfo"] as? Map<String, Any?>
            // Book fields are read from the nested bookinfo object first and from top-level keys
            // second, and default to empty.
            val bookName = (bookinfo?.get("book_title") as? String) ?: (data["book_name"] as? String) ?: ""
            val bookCover = (bookinfo?.get("book_cover") as? String) ?: (data["book_cover"] as? String) ?: ""
            val authorName = (bookinfo?.get("author_name") as? String) ?: (data["author_name"] as? String) ?: ""
            val info = ArticleCache.BookInfo(
                bookId,
                bookName,
                bookCover,
                authorName,
                (data["article_count"] as? Double)?.toInt() ?: chapters.size,
                chapters.sortedBy { it.articleSort }
            )
            if (bookId > 0) {
                currentBookId = bookId
                ArticleCache.cacheBookInfo(bookId, info)
            }
            if (bookTitle.isBlank() && info.bookName.isNotBlank()) {
                bookTitle = info.bookName
            }
            return info
        } catch (e: Exception) {
            SecurityManager.devLog("fetchBookInfoFromNetwork error: ${e.message}")
            return null
        }
    }

    /**
     * A call made while a refresh is running is ignored without invoking the callback; with no
     * book id the callback reports failure immediately. A successful refresh reloads book info
     * only when chapters were added.
     */
    fun refreshChapters(onResult: (Boolean, String) -> Unit) {
        if (currentBookId <= 0) { onResult(false, "书籍信息未加载"); return }
        if (isRefreshingChapters) return
        viewModelScope.launch {
            isRefreshingChapters = true
            try {
                val result = withContext(Dispatchers.IO) { fetchRefreshChapters(currentBookId) }
                if (result != null) {
                    val (msg, added) = result
                    onResult(true, msg)
                    if (added > 0) loadBookInfo(currentArticleId)
                } else {
                    onResult(false, "刷新失败，请稍后重试")
                }
            }
            catch (e: Exception) { onResult(false, "刷新失败：${e.message}") }
            finally { isRefreshingChapters = false }
        }
    }

    /**
     * Returns null only when no response came back or an exception occurred; a non-zero code
     * returns the server message with 0 added, and refreshChapters passes true along with that
     * message.
     */
    internal fun fetchRefreshChapters(bookId: Int): Pair<String, Int>? {
        try {
            val result = articlePost("http://203.0.113.10:54726/api/app/an/a/api/refresh_chapters.php", mapOf(
                "token" to UserSession.token, "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID, "book_id" to bookId
            )) ?: return null
            val code = (result["code"] as? Double)?.toInt() ?: -1
            val message = (result["message"] as? String) ?: "刷新失败"
            if (code == 0) {
                val data = result["data"] as? Map<String, Any?>
                val added = (data?.get("added_chapter_count") as? Double)?.toInt() ?: 0
                // Example: an added_chapter_count of 3 produces a message naming 3 new chapters
                // and makes refreshChapters reload book info; 0 produces the no-new-chapters
                // message.
                return Pair(if (added > 0) "刷新成功，新增${added}章" else "刷新成功，暂无新章节", added)
            }
            return Pair(message, 0)
        } catch (e: Exception) {
            SecurityManager.devLog("fetchRefreshChapters error: ${e.message}")
            return null
        }
    }

    /**
     * Runs the request on the IO dispatcher and switches to Main only to write the six navigation
     * fields together; a failed request leaves the previous values in place.
     */
    fun loadNextArticleInfo(articleId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val info = fetchNextArticleInfo(articleId) ?: return@launch
                withContext(Dispatchers.Main) {
                    hasPrevChapter = info.hasPrev
                    hasNextChapter = info.hasNext
                    prevArticleId = info.prevId
                    nextArticleId = info.nextId
                    prevArticleTitle = info.prevTitle
                    nextArticleTitle = info.nextTitle
                }
            } catch (e: Exception) { SecurityManager.devLog("loadNextArticleInfo error: ${e.message}") }
        }
    }

    /**
     * The response describes the next chapter under article_id and article_title and the previous
     * one under prev_ keys; each is read only when its has_ flag is true, otherwise the id is 0
     * and the title empty.
     */
    private fun fetchNextArticleInfo(articleId: Int): NextArticleResult? {
        try {
            val result = articlePost("http://203.0.113.10:54726/api/app/an/a/api/get_next_article.php", mapOf(
                "token" to UserSession.token, "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID, "article_id" to articleId
            )) ?: return null
            if (((result["code"] as? Double)?.toInt() ?: -1) != 0) return null
            val data = result["data"] as? Map<String, Any?> ?: return null
            val hasNext = (data["has_next"] as? Boolean) ?: false
            val hasPrev = (data["has_prev"] as? Boolean) ?: false
            val prevId = if (hasPrev) (data["prev_article_id"] as? Double)?.toInt() ?: 0 else 0
            val nextId = if (hasNext) (data["article_id"] as? Double)?.toInt() ?: 0 else 0
            val prevTitle = if (hasPrev) (data["prev_article_title"] as? String) ?: "" else ""
            val nextTitle = if (hasNext) (data["article_title"] as? String) ?: "" else ""
            return NextArticleResult(hasPrev, hasNext, prevId, nextId, prevTitle, nextTitle)
        } catch (e: Exception) {
            SecurityManager.devLog("fetchNextArticleInfo error: ${e.message}")
            return null
        }
    }

    /**
     * Switches to another chapter inside the same ViewModel. The old position is saved before the
     * ids change, because savePosition reads currentBookId and currentArticleId. Trackers restart
     * for the new chapter, and the page cache and cleanedText are emptied so no page of the old
     * text remains; pagination is not started here.
     */
    fun navigateToChapter(bookId: Int, articleId: Int) {
        if (isNavigatingChapter) return
        savePosition()
        startTracking(bookId, articleId)
        isNavigatingChapter = true
        currentBookId = bookId; currentArticleId = articleId
        // Position state is zeroed before the fetch, so if the fetch fails no restored value from
        // the previous chapter remains.
        restoredCharOffset = 0; restoredProgress = 0f; restoredScrollIndex = -1; restoredScrollPixelOffset = 0; positionRestored = false; currentCharOffset = 0; readingProgress = 0f
        currentPage = HALF_MAX; pageCache.clear(); cleanedText = ""
        viewModelScope.launch {
            isLoading = true; errorMsg = null
            try {
                val data = withContext(Dispatchers.IO) { fetchArticle(bookId, articleId) }
                if (data != null) {
                    articleData = data; userScore = data.userScore
                    dpStatsMap = data.dpStats?.associate { it.dpIdx to it.count } ?: emptyMap()
                    isInBookshelf = BookshelfStatusStore.get(bookId) ?: (data.isInBookshelf == 1)
                    restoredCharOffset = ReadingPositionStore.getCharOffset(bookId, articleId)
                    restoredProgress = ReadingPositionStore.getProgress(bookId, articleId)
                    restoredScrollIndex = ReadingPositionStore.getScrollIndex(bookId, articleId)
                    restoredScrollPixelOffset = ReadingPositionStore.getScrollPixelOffset(bookId, articleId)
                    val hasLocalPos = restoredCharOffset > 0 || restoredProgress > 0f || restoredScrollIndex >= 0
                    if (!hasLocalPos && data.readProgress > 0) {
                        restoredProgress = data.readProgress.toFloat()
                    }
                    positionRestored = hasLocalPos || data.readProgress > 0
                    if (restoredCharOffset > 0) currentCharOffset = restoredCharOffset
                    LastReadStore.save(bookId, articleId, data.articleTitle, bookTitle, data.bookCover ?: "")
                }
                // Unlike loadArticle, book info is not reloaded here; only the neighbour links
                // are.
                loadNextArticleInfo(articleId)
            }
            catch (e: Exception) { SecurityManager.devLog("navigateToChapter error: ${e.message}"); if (errorMsg == null) errorMsg = "获取失败，请稍后重试" }
            finally { isLoading = false; isNavigatingChapter = false }
        }
    }

    /**
     * Users below level 2 get an error message and null without any request. Otherwise the cache
     * comes first: a parsable cached copy is returned at once, and a cache entry that fails to
     * parse falls through to a normal network fetch.
     */
    internal fun fetchArticle(bookId: Int, articleId: Int): ArticleData? {
        if (UserSession.userInfo.level < 2) { errorMsg = "暂无看书权限，请前往个人中心领取"; return null }
        SecurityManager.devLog("fetchArticle: bookId=$bookId, articleId=$articleId")

        val cached = ArticleCache.getCachedArticle(bookId, articleId)
        if (cached != null) {
            try {
                val dataMap = Gson().fromJson<Any>(cached, object : TypeToken<Map<String, Any>>() {}.type) as Map<String, Any>
                SecurityManager.devLog("fetchArticle: showing cached version first, book=$bookId art=$articleId")
                val cachedData = parseArticleData(dataMap)

                // This refresh is not awaited, so fetchArticle returns before it finishes; on
                // success fetchFromNetwork also rewrites the cache entry.
                viewModelScope.launch(Dispatchers.IO) {
                    val remoteData = fetchFromNetwork(bookId, articleId)
                    if (remoteData != null && remoteData.articleContent != cachedData.articleContent) {
                        SecurityManager.devLog("fetchArticle: content changed, updating to latest version")
                        withContext(Dispatchers.Main) {
                            // Checked on Main, so a refresh that arrives after navigation to
                            // another chapter leaves that chapter's data alone.
                            if (currentArticleId == articleId) {
                                articleData = remoteData
                                userScore = remoteData.userScore
                                dpStatsMap = remoteData.dpStats?.associate { it.dpIdx to it.count } ?: emptyMap()
                            }
                        }
                    } else {
                        SecurityManager.devLog("fetchArticle: content unchanged or network failed, keeping cache")
                    }
                }

                return cachedData
            } catch (e: Exception) {
                SecurityManager.devLog("fetchArticle cache parse error: ${e.message}")
            }
        }

        val remoteData = fetchFromNetwork(bookId, articleId)
        if (remoteData != null) {
            return remoteData
        }
        // Keeps a server message set by fetchFromNetwork instead of the generic network error.
        if (errorMsg == null) errorMsg = "网络连接失败，请检查网络"
        return null
    }

    /**
     * On code 0 the raw data map is re-serialized and cached together with the parsed title, cover
     * and content length, so later fetchArticle calls can start from the cache.
     */
    private fun fetchFromNetwork(bookId: Int, articleId: Int): ArticleData? {
        try {
            val result = articlePost("http://203.0.113.10:54726/api/app/an/a/api/get_article.php", mapOf(
                "token" to UserSession.token, "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID, "book_id" to bookId, "article_id" to articleId
            )) ?: return null
            // Elvis binds tighter than ==, so this compares the code, or -1 when it is missing,
            // with 0.
            if ((result["code"] as? Double)?.toInt() ?: -1 == 0) {
                val m = result["data"] as? Map<String, Any?> ?: return null
                val data = parseArticleData(m)
                val jsonStr = Gson().toJson(m)
                val wordCount = data.articleContent.length
                ArticleCache.cacheArticle(bookId, articleId, jsonStr, articleTitle = data.articleTitle, bookTitle = bookTitle, bookCover = data.bookCover ?: "", contentLength = wordCount)
                return data
            }
            // A non-zero code stores the server message as the error shown to the user.
            errorMsg = (result["message"] as? String) ?: "获取失败，请稍后重试"
        } catch (e: Exception) {
            SecurityManager.devLog("fetchArticle network error: ${e.message}")
        }
        return null
    }

    /**
     * Every number is read with as? Double and then converted, so a value of another type becomes
     * the default, 0 or null. The nullable fields (userScore, articleRating, dpStats, bookCover)
     * stay null when absent.
     */
    private fun parseArticleData(m: Map<String, Any?>): ArticleData {
        return ArticleData(
            articleId = (m["article_id"] as? Double)?.toLong() ?: 0L,
            articleTitle = (m["article_title"] as? String) ?: "",
            articleAbstract = (m["article_abstract"] as? String) ?: "",
            articleContent = (m["article_content"] as? String) ?: "",
            authorName = (m["author_name"] as? String) ?: "",
            authorAvatar = (m["author_avatar"] as? String) ?: "",
            isInBookshelf = (m["is_in_bookshelf"] as? Double)?.toInt() ?: 0,
            readProgress = (m["read_progress"] as? Double)?.toInt() ?: 0,
            userScore = (m["user_score"] as? Double)?.toFloat(),
            articleRating = (m["article_rating"] as? Map<String, Any?>)?.let {
                ArticleRating(score = (it["score"] as? Double)?.toFloat() ?: 0f, scoreNum = (it["score_num"] as? Double)?.toInt() ?: 0, intro = (it["intro"] as? String) ?: "")
            },
            dpStats = (m["dp_stats"] as? List<Map<String, Any?>>)?.map {
                DpStat(dpIdx = (it["dp_idx"] as? Double)?.toInt() ?: 0, count = (it["count"] as? Double)?.toInt() ?: 0)
            },
            bookCover = m["book_cover"] as? String
        )
    }

    /**
     * Every request in this class goes through this helper, which returns a response map or null.
     */
    internal fun articlePost(url: String, params: Map<String, Any?>): Map<String, Any?>? =
        SecureRequestHelper.postEncryptedBlocking(url, params, SecureRequestHelper.Options(logTag = "readerArticlePost"))

    /**
     * Ids are captured before launching, so a chapter switch during the request does not change
     * which article is rated. userScore is updated, to the submitted score, only on success.
     */
    fun submitRating(score: Float, onResult: (Boolean, String) -> Unit) {
        val artId = currentArticleId; val bookId = currentBookId
        if (artId <= 0 || bookId <= 0) { onResult(false, "文章信息未加载"); return }
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    val response = articlePost("http://203.0.113.10:54726/api/app/an/a/api/submit_rating.php", mapOf(
                        "token" to UserSession.token, "merchant_id" to AppConfig.MERCHANT_ID,
                        "site_id" to AppConfig.SITE_ID, "book_id" to bookId, "article_id" to artId, "score" to score
                    ))
                    val success = ((response?.get("code") as? Double)?.toInt() ?: -1) == 0
                    Triple<Boolean, String, Float?>(success, (response?.get("message") as? String) ?: "网络错误", score)
                }
                if (result.first) {
                    userScore = result.third
                }
                onResult(result.first, result.second)
            } catch (e: Exception) { SecurityManager.devLog("submitRating error: ${e.message}"); onResult(false, "网络错误") }
        }
    }

    /**
     * The operation type is 2 when the book is currently on the shelf and 1 otherwise. On success
     * the new state is nextOperate == 1 and is saved to BookshelfStatusStore, which loadArticle
     * later prefers over the server flag. Calls made while one is running are ignored without a
     * callback.
     */
    fun toggleBookshelf(onResult: (Boolean, String) -> Unit) {
        val artId = currentArticleId; val bookId = currentBookId
        if (artId <= 0 || bookId <= 0) { onResult(false, "书籍信息未加载"); return }
        if (isBookshelfOperating) return
        isBookshelfOperating = true
        val nextOperate = if (isInBookshelf) 2 else 1
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    val response = articlePost("http://203.0.113.10:54726/api/app/an/a/api/bookshelf_operate.php", mapOf(
                        "token" to UserSession.token, "merchant_id" to AppConfig.MERCHANT_ID,
                        "site_id" to AppConfig.SITE_ID, "book_id" to bookId, "article_id" to artId, "operate_type" to nextOperate
                    ))
                    val success = ((response?.get("code") as? Double)?.toInt() ?: -1) == 0
                    Triple(success, (response?.get("message") as? String) ?: "网络错误", nextOperate == 1)
                }
                if (result.first) { isInBookshelf = result.third; BookshelfStatusStore.save(bookId, result.third) }
                onResult(result.first, result.second)
            }
            catch (e: Exception) { SecurityManager.devLog("toggleBookshelf error: ${e.message}"); onResult(false, "网络错误") }
            finally { isBookshelfOperating = false }
        }
    }

    /**
     * 测量首页 header 高度。
     * 传递给分页算法，让首页可用文本高度 = cachedHeightPx - headerHeightPx。
     */
    fun measureHeaderHeight(textMeasurer: TextMeasurer, containerWidthPx: Int) {
        // Needs articleData for the title and rating; without it the header height keeps its
        // previous value.
        val ad = articleData ?: return
        firstPageHeaderHeightPx = measureFirstPageHeaderHeight(
            textMeasurer = textMeasurer,
            containerWidthPx = containerWidthPx,
            title = ad.articleTitle,
            rating = ad.articleRating,
            config = config,
            density = screenDensity
        )
    }

    /**
     * Order matters: the layout cache and header height are set synchronously, then text cleaning
     * runs on Default and everything after it runs back on the main dispatcher. By default a
     * positive restoredCharOffset wins over targetCharOffset; rePaginate, seeks and paragraph
     * jumps pass preferRestoredPosition = false so their own target is used.
     */
    fun initPagination(fullText: String, textMeasurer: TextMeasurer, containerWidthPx: Int, containerHeightPx: Int, targetCharOffset: Int = 0, preferRestoredPosition: Boolean = true) {
        SecurityManager.devLog("initPagination: targetCharOffset=$targetCharOffset currentCharOffset=$currentCharOffset restoredOffset=$restoredCharOffset")
        cachedWidthPx = containerWidthPx
        pageTextWidthPx = containerWidthPx
        cachedHeightPx = containerHeightPx
        cachedTextMeasurer = textMeasurer

        // Cancels the old precompute at once, so it stops measuring pages for the previous layout.
        precomputeJob?.cancel()
        measureHeaderHeight(textMeasurer, containerWidthPx)
        // Captured before launching; any later initPagination makes this run stop at its next
        // check.
        val gen = ++paginationGeneration

        viewModelScope.launch {
            val text = withContext(Dispatchers.Default) { cleanText(fullText) }
            // 期间若有新的分页请求，本次结果作废
            if (gen != paginationGeneration) return@launch
            cleanedText = text
            // Clearing after the generation check means a discarded run never empties the cache
            // that a newer run filled.
            pageCache.clear()
            // Drops the linear table only when the text or layout signature changed, so a seek
            // over unchanged text keeps every page measured so far.
            resetLinearPageTableIfNeeded()
            // Nothing to lay out; the seeking flag is still cleared on this path.
            if (text.isBlank() || containerWidthPx <= 0 || containerHeightPx <= 0) {
                isSeekingProgress = false
                return@launch
            }
            val requestedOffset = if (preferRestoredPosition && restoredCharOffset > 0) restoredCharOffset else targetCharOffset
            // Snaps the target to the start of the linear page containing it, so the first page
            // lines up with the page numbering. Example: with pages [0,420) and [420,850), a
            // target of 600 gives 420.
            val startOffset = resolveSeekTargetPageStartYielding(requestedOffset, textMeasurer)
            // The resolve step may have yielded, so the generation is checked again before any
            // state is written.
            if (gen != paginationGeneration) return@launch
            // Usually found in the table after the resolve step; the direct measurement from
            // startOffset covers a resolve that fell back to the raw offset.
            val firstPage = getLinearPageAtStart(startOffset, textMeasurer)
                ?: measureSinglePage(text, config, textMeasurer, containerWidthPx, effectiveHeight(startOffset), startOffset, dpStatsMap)
            rememberLinearPage(firstPage)
            pageCache[HALF_MAX] = firstPage
            updateAvgCharsPerPage(firstPage)
            currentPage = HALF_MAX
            // Uses the page's actual start, which may lie before the requested offset.
            currentCharOffset = firstPage.startOffset
            updateProgress()
            pageContentVersion++
            isSeekingProgress = false
            // Fills the neighbouring pager slots on both sides of the new first page.
            startPrecompute(HALF_MAX, textMeasurer)
        }
    }

    /** 首页（起始偏移为 0）扣除 header 高度，其余页使用全高 */
    internal fun effectiveHeight(startOffset: Int): Int =
        if (startOffset == 0 && firstPageHeaderHeightPx > 0) {
            (cachedHeightPx - firstPageHeaderHeightPx).coerceAtLeast(100)
        } else {
            // Pages that do not start at 0 use the full height. Example for the first page: a
            // height of 2000 with a 300 header gives 1700, while a 1950 header would leave 50,
            // which is raised to the floor of 100.
            cachedHeightPx
        }

    /**
     * Any change in text, container size, header height, typography or paragraph stats yields a
     * different key and therefore a fresh table; text identity is checked by length plus hashCode,
     * not by the full string.
     */
    private fun currentLinearPageTableKey(): String = listOf(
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

    /**
     * Called at the start of every table access, so pages from an older layout are never returned;
     * on a reset it also clears the page index and counts.
     */
    internal fun resetLinearPageTableIfNeeded() {
        val nextKey = currentLinearPageTableKey()
        if (nextKey == linearPageTableKey) return
        linearPageTable.clear()
        linearPageTableKey = nextKey
        currentLinearPageIndex = -1
        knownLinearPageCount = 0
        isLinearPageTableComplete = false
    }

    private fun refreshLinearPageTableStats() {
        knownLinearPageCount = linearPageTable.size
        val last = linearPageTable.lastOrNull()
        // The table is complete when its last page ends at or beyond the text length; an empty
        // text never counts as complete.
        isLinearPageTableComplete = last != null && cleanedText.isNotEmpty() && last.endOffset >= cleanedText.length
    }

    /**
     * Only contiguous pages are appended: the first must start at 0 and each later one at the
     * previous end. Pages from a seek that miss these boundaries, and pages already stored, are
     * ignored, so the table has no gaps or duplicates.
     */
    internal fun rememberLinearPage(page: PageInfo) {
        if (page.text.isEmpty()) return
        resetLinearPageTableIfNeeded()
        val last = linearPageTable.lastOrNull()
        when {
            last == null && page.startOffset == 0 -> linearPageTable.add(page)
            last != null && page.startOffset == last.endOffset -> linearPageTable.add(page)
            linearPageTable.any { it.startOffset == page.startOffset && it.endOffset == page.endOffset } -> Unit
            else -> Unit
        }
        refreshLinearPageTableStats()
    }

    private fun updateCurrentLinearPageStats(page: PageInfo?) {
        if (page == null || page.text.isEmpty()) {
            currentLinearPageIndex = -1
            refreshLinearPageTableStats()
            return
        }
        resetLinearPageTableIfNeeded()
        // Matches on both ends, so a page with the same start but a different end counts as not
        // being in the table.
        val exactIndex = linearPageTable.indexOfFirst {
            it.startOffset == page.startOffset && it.endOffset == page.endOffset
        }
        currentLinearPageIndex = exactIndex
        refreshLinearPageTableStats()
    }

    /**
     * Returns the linear page starting exactly at startOffset, measuring forward from the table's
     * end when needed. Example: the table ends at 840 and 1260 is requested; [840,1260) is
     * measured and stored, then the page starting at 1260 is measured and returned. Returns null
     * when the offset falls inside a page or measuring stalls, and callers then measure directly
     * from the offset.
     */
    internal fun getLinearPageAtStart(startOffset: Int, textMeasurer: TextMeasurer): PageInfo? {
        if (startOffset < 0 || cachedWidthPx <= 0 || cachedHeightPx <= 0 || cleanedText.isBlank()) return null
        resetLinearPageTableIfNeeded()
        linearPageTable.firstOrNull { it.startOffset == startOffset }?.let { return it }

        var cursor = linearPageTable.lastOrNull()?.endOffset ?: 0
        // An offset before the end of the table that is not a stored start cannot be a page
        // boundary.
        if (cursor > startOffset) return null

        while (cursor <= startOffset && cursor < cleanedText.length) {
            val page = measureSinglePage(cleanedText, config, textMeasurer, cachedWidthPx, effectiveHeight(cursor), cursor, dpStatsMap)
            // Stops on an empty page or on one that does not advance, either of which would
            // otherwise loop forever.
            if (page.text.isEmpty() || page.endOffset <= cursor) return null
            rememberLinearPage(page)
            if (page.startOffset == startOffset) return page
            if (page.endOffset > startOffset) return null
            cursor = page.endOffset
        }
        return null
    }

    /**
     * Counterpart of getLinearPageAtStart for backward paging: it finds the linear page whose end
     * is exactly endOffset, measuring forward from the table end, and returns null if endOffset
     * falls inside a page.
     */
    internal fun getLinearPageEndingAt(endOffset: Int, textMeasurer: TextMeasurer): PageInfo? {
        if (endOffset <= 0 || cachedWidthPx <= 0 || cachedHeightPx <= 0 || cleanedText.isBlank()) return null
        resetLinearPageTableIfNeeded()
        linearPageTable.firstOrNull { it.endOffset == endOffset }?.let { return it }

        var cursor = linearPageTable.lastOrNull()?.endOffset ?: 0
        if (cursor > endOffset) return null

        while (cursor < endOffset && cursor < cleanedText.length) {
            val page = measureSinglePage(cleanedText, config, textMeasurer, cachedWidthPx, effectiveHeight(cursor), cursor, dpStatsMap)
            if (page.text.isEmpty() || page.endOffset <= cursor) return null
            rememberLinearPage(page)
            if (page.endOffset == endOffset) return page
            if (page.endOffset > endOffset) return null
            cursor = page.endOffset
        }
        return null
    }

    /**
     * Tries the cache first, and otherwise derives the page from a nearby cached neighbour. Empty
     * pages, past the end or before the start, are neither cached nor returned, so null means
     * there is no page at that index.
     */
    fun getPageContent(pagerIndex: Int): PageInfo? {
        pageCache[pagerIndex]?.let { return it }
        val measurer = cachedTextMeasurer ?: return null
        if (cleanedText.isBlank() || cachedWidthPx <= 0 || cachedHeightPx <= 0) return null

        val computed = computePage(pagerIndex, measurer)
        if (computed != null && computed.text.isNotEmpty()) {
            pageCache[pagerIndex] = computed
            updateAvgCharsPerPage(computed)
        }
        return computed?.takeIf { it.text.isNotEmpty() }
    }

    /**
     * A page can only be derived from a neighbour, so this looks up to five indices back, then up
     * to five ahead, for a cached page and walks one page at a time to the target, caching each
     * step. Example: pages cached at 100..102 and a request for 104 start from 102 and measure
     * 103, then 104. Returns null when no cached page lies within five indices.
     */
    private fun computePage(pagerIndex: Int, textMeasurer: TextMeasurer): PageInfo? {
        // 先向前查找最近的已缓存页，向后逐页推算
        for (i in (pagerIndex - 1) downTo (pagerIndex - 5).coerceAtLeast(0)) {
            var lastPage = pageCache[i] ?: continue
            for (j in (i + 1)..pagerIndex) {
                lastPage = pageCache[j] ?: run {
                    // The end of the text has been reached, so an empty marker page is returned,
                    // which getPageContent filters out.
                    if (lastPage.endOffset >= cleanedText.length) return PageInfo("", lastPage.endOffset, lastPage.endOffset, false)
                    val linearPage = getLinearPageAtStart(lastPage.endOffset, textMeasurer)
                        ?: measureSinglePage(cleanedText, config, textMeasurer, cachedWidthPx, effectiveHeight(lastPage.endOffset), lastPage.endOffset, dpStatsMap)
                    // An empty measurement ends the walk without caching.
                    if (linearPage.text.isEmpty()) return linearPage
                    rememberLinearPage(linearPage)
                    pageCache[j] = linearPage
                    linearPage
                }
            }
            return pageCache[pagerIndex]
        }
        // 再向后查找最近的已缓存页，向前逐页推算
        for (i in (pagerIndex + 1)..(pagerIndex + 5).coerceAtMost(Int.MAX_VALUE)) {
            var firstPage = pageCache[i] ?: continue
            for (j in (i - 1) downTo pagerIndex) {
                firstPage = pageCache[j] ?: run {
                    // Backward step: the linear table is tried first, then measurePreviousPage
                    // with avgCharsPerPage as a size hint; if neither gives a page, the walk ends
                    // with an empty page at offset 0.
                    val linearPage = getLinearPageEndingAt(firstPage.startOffset, textMeasurer)
                        ?: measurePreviousPage(cleanedText, config, textMeasurer, cachedWidthPx, effectiveHeight(firstPage.startOffset), firstPage.startOffset, avgCharsPerPage, dpStatsMap)
                        ?: return PageInfo("", 0, 0, false)
                    rememberLinearPage(linearPage)
                    pageCache[j] = linearPage
                    linearPage
                }
            }
            return pageCache[pagerIndex]
        }
        return null
    }

    /**
     * Called when the pager settles on a new index. Progress updates only when that page is
     * already cached, and precompute then fills its neighbours.
     */
    fun onPageChanged(pagerIndex: Int) {
        currentPage = pagerIndex
        val page = pageCache[pagerIndex]
        if (page != null && page.text.isNotEmpty()) {
            currentCharOffset = page.startOffset
            updateProgress()
        }
        val measurer = cachedTextMeasurer ?: return
        startPrecompute(pagerIndex, measurer)
    }

    /**
     * Measures up to PRECOMPUTE_RANGE pages on each side of centerPage, one forward and one
     * backward per step, and yields between steps so other main-thread work can run. Each step
     * builds on the page from the previous distance, so a gap stops that direction. Example: with
     * center 1000 cached, distance 1 fills 1001 and 999, and distance 2 fills 1002 and 998.
     */
    internal fun startPrecompute(centerPage: Int, textMeasurer: TextMeasurer) {
        precomputeJob?.cancel()
        val gen = paginationGeneration
        precomputeJob = viewModelScope.launch(Dispatchers.Main) {
            for (distance in 1..PRECOMPUTE_RANGE) {
                yield()
                // Abandons the work once initPagination has started a new generation.
                if (gen != paginationGeneration) return@launch
                val before = pageCache[centerPage + distance - 1]
                // The forward side stops once the previous page reaches the end of the text.
                if (before != null && pageCache[centerPage + distance] == null && before.endOffset < cleanedText.length) {
                    val next = getLinearPageAtStart(before.endOffset, textMeasurer)
                        ?: measureSinglePage(cleanedText, config, textMeasurer, cachedWidthPx, effectiveHeight(before.endOffset), before.endOffset, dpStatsMap)
                    if (next.text.isNotEmpty()) {
                        rememberLinearPage(next)
                        pageCache[centerPage + distance] = next
                        updateAvgCharsPerPage(next)
                    }
                }
                val after = pageCache[centerPage - distance + 1]
                // The backward side stops at a page that starts at offset 0.
                if (after != null && pageCache[centerPage - distance] == null && after.startOffset > 0) {
                    val prev = getLinearPageEndingAt(after.startOffset, textMeasurer)
                        ?: measurePreviousPage(cleanedText, config, textMeasurer, cachedWidthPx, effectiveHeight(after.startOffset), after.startOffset, avgCharsPerPage, dpStatsMap)
                    if (prev != null && prev.text.isNotEmpty()) {
                        rememberLinearPage(prev)
                        pageCache[centerPage - distance] = prev
                        updateAvgCharsPerPage(prev)
                    }
                }
            }
        }
    }

    /**
     * Exponential moving average that gives the new page 30% weight. Example: an average of 400
     * and a 500-character page give 400*0.7 + 500*0.3 = 430, and the result is kept within
     * 100..2000.
     */
    internal fun updateAvgCharsPerPage(page: PageInfo) {
        val charCount = page.endOffset - page.startOffset
        if (charCount > 0) avgCharsPerPage = (avgCharsPerPage * 0.7 + charCount * 0.3).toInt().coerceIn(100, 2000)
    }

    /**
     * Progress is measured at the end of the visible page, so the last page reads 100%. Example:
     * with 10,000 characters, page [9,600,10,000) gives 100 and page [0,400) gives 4. Without a
     * cached page the start offset is used.
     */
    internal fun updateProgress() {
        val page = pageCache[currentPage]
        updateCurrentLinearPageStats(page)
        val positionOffset = if (page != null && page.endOffset > currentCharOffset) {
            page.endOffset
        } else {
            currentCharOffset
        }
        readingProgress = if (cleanedText.isNotEmpty()) {
            (positionOffset.toFloat() / cleanedText.length * 100f).coerceIn(0f, 100f)
        } else {
            0f
        }
    }

    /**
     * Used by scroll mode, where the UI computes the percent itself.
     */
    fun updateScrollProgress(percent: Float) {
        readingProgress = percent.coerceIn(0f, 100f)
    }

    fun consumePendingScrollSeekPercent() {
        pendingScrollSeekPercent = null
    }

    /**
     * Ends a scroll-mode seek started by seekToProgress by clearing both the pending target and
     * the seeking flag.
     */
    fun finishScrollSeek(progress: Float) {
        readingProgress = progress.coerceIn(0f, 100f)
        pendingScrollSeekPercent = null
        isSeekingProgress = false
    }

    /**
     * Re-lays out the raw content at the current start offset and ignores the restored position.
     */
    fun rePaginate(textMeasurer: TextMeasurer, containerWidthPx: Int, containerHeightPx: Int) {
        val text = articleData?.articleContent ?: return
        initPagination(text, textMeasurer, containerWidthPx, containerHeightPx, currentCharOffset, preferRestoredPosition = false)
    }

    /**
     * Moves currentPage directly, whereas goToNextPage asks the UI pager to move through
     * pageNavRequest.
     */
    fun nextPage() {
        val next = getPageContent(currentPage + 1)
        if (next != null && next.text.isNotEmpty()) {
            currentPage += 1
            currentCharOffset = next.startOffset
            updateProgress()
        }
    }

    fun prevPage() {
        val prev = getPageContent(currentPage - 1)
        if (prev != null && prev.text.isNotEmpty()) {
            currentPage -= 1
            currentCharOffset = prev.startOffset
            updateProgress()
        }
    }

    fun goToPage(pagerIndex: Int) {
        val page = getPageContent(pagerIndex)
        if (page != null && page.text.isNotEmpty()) {
            currentPage = pagerIndex
            currentCharOffset = page.startOffset
            updateProgress()
        }
    }

    /**
     * Emits only when a next page exists; otherwise a boundary hint with false, meaning the last
     * page, is sent.
     */
    fun goToNextPage() {
        val next = getPageContent(currentPage + 1)
        if (next != null && next.text.isNotEmpty()) _pageNavRequest.tryEmit(1)
        else showBoundaryHint(false)
    }

    fun goToPreviousPage() {
        val prev = getPageContent(currentPage - 1)
        if (prev != null && prev.text.isNotEmpty()) _pageNavRequest.tryEmit(-1)
        else showBoundaryHint(true)
    }

    fun scrollUp() { _scrollNavRequest.tryEmit(-1) }
    fun scrollDown() { _scrollNavRequest.tryEmit(1) }
    fun showBoundaryHint(isFirst: Boolean) { _boundaryHint.tryEmit(isFirst) }

    /**
     * Scroll mode hands the percent to the UI as an event and as pending state. Paged mode
     * converts the percent to an offset and re-paginates there. Example: 37.5% of 8,000 characters
     * gives offset 3,000, and 100% gives 8,000, which is clamped to 7,999.
     */
    fun seekToProgress(percent: Float) {
        if (config.readingMode == ReadingMode.SCROLL) {
            val clamped = percent.coerceIn(0f, 100f)
            readingProgress = clamped
            isSeekingProgress = true
            pendingScrollSeekPercent = clamped
            _scrollSeekRequest.tryEmit(clamped)
            return
        }

        if (cleanedText.isBlank()) return
        val seekPercent = percent.coerceIn(0f, 100f)
        val targetOffset = (seekPercent / 100f * cleanedText.length).toInt().coerceIn(0, cleanedText.length - 1)
        val text = articleData?.articleContent ?: return
        val measurer = cachedTextMeasurer ?: return

        isSeekingProgress = true
        readingProgress = seekPercent
        viewModelScope.launch {
            // Lets about one frame (16 ms) pass after the seeking state is set, before pagination
            // starts.
            yield()
            delay(16)
            initPagination(text, measurer, cachedWidthPx, cachedHeightPx, targetOffset, preferRestoredPosition = false)
        }
    }

    /**
     * Returns the start of the linear page containing targetOffset, measuring forward without
     * yielding. A page that reaches the end of the text counts as containing any larger target,
     * and if measuring stalls the raw offset clamped to the text is returned.
     */
    private fun resolveSeekTargetPageStart(targetOffset: Int, textMeasurer: TextMeasurer): Int {
        if (targetOffset <= 0 || cachedWidthPx <= 0 || cachedHeightPx <= 0) return 0
        resetLinearPageTableIfNeeded()
        linearPageTable.firstOrNull { targetOffset < it.endOffset || it.endOffset >= cleanedText.length }?.let {
            return it.startOffset.coerceIn(0, cleanedText.length - 1)
        }

        var cursor = linearPageTable.lastOrNull()?.endOffset ?: 0
        while (cursor < cleanedText.length) {
            val page = measureSinglePage(cleanedText, config, textMeasurer, cachedWidthPx, effectiveHeight(cursor), cursor, dpStatsMap)
            if (page.text.isEmpty() || page.endOffset <= cursor) break
            rememberLinearPage(page)
            if (targetOffset < page.endOffset || page.endOffset >= cleanedText.length) {
                return page.startOffset.coerceIn(0, cleanedText.length - 1)
            }
            cursor = page.endOffset
        }
        return targetOffset.coerceIn(0, cleanedText.length - 1)
    }

    /**
     * Paged mode only: moves to the page that holds the given paragraph. Returns without
     * re-paginating when the paragraph's offset is already on the current page or resolves to the
     * same page start.
     */
    fun jumpToParagraphDPIndex(dpIndex: Int) {
        if (config.readingMode == ReadingMode.SCROLL) return
        if (cleanedText.isBlank()) return
        val text = articleData?.articleContent ?: return
        val measurer = cachedTextMeasurer ?: return
        if (cachedWidthPx <= 0 || cachedHeightPx <= 0) return

        val target = paragraphDpIndexToCharOffset(cleanedText, dpIndex)
        val currentPageData = getPageContent(currentPage)
        if (currentPageData != null &&
            target >= currentPageData.startOffset && target < currentPageData.endOffset
        ) return

        val targetStart = resolveSeekTargetPageStart(target, measurer)
        val currentStart = currentPageData?.startOffset
        if (currentStart == targetStart) return

        SecurityManager.devLog("TTS jumpToParagraphDPIndex dpIndex=$dpIndex offset=$target pageStart=$targetStart")
        initPagination(text, measurer, cachedWidthPx, cachedHeightPx, targetStart, preferRestoredPosition = false)
    }

    /**
     * Same search as resolveSeekTargetPageStart, but suspending: it yields after every four
     * measured pages (before the 5th, 9th and so on), so a seek deep into a long text does not
     * hold the main thread for the whole walk.
     */
    internal suspend fun resolveSeekTargetPageStartYielding(
        targetOffset: Int,
        textMeasurer: TextMeasurer
    ): Int {
        if (targetOffset <= 0 || cachedWidthPx <= 0 || cachedHeightPx <= 0) return 0
        resetLinearPageTableIfNeeded()
        linearPageTable.firstOrNull { targetOffset < it.endOffset || it.endOffset >= cleanedText.length }?.let {
            return it.startOffset.coerceIn(0, cleanedText.length - 1)
        }

        var cursor = linearPageTable.lastOrNull()?.endOffset ?: 0
        var loopCount = 0
        while (cursor < cleanedText.length) {
            if (loopCount > 0 && loopCount % 4 == 0) yield()
            val page = measureSinglePage(cleanedText, config, textMeasurer, cachedWidthPx, effectiveHeight(cursor), cursor, dpStatsMap)
            loopCount++
            if (page.text.isEmpty() || page.endOffset <= cursor) break
            rememberLinearPage(page)
            if (targetOffset < page.endOffset || page.endOffset >= cleanedText.length) {
                return page.startOffset.coerceIn(0, cleanedText.length - 1)
            }
            cursor = page.endOffset
        }
        return targetOffset.coerceIn(0, cleanedText.length - 1)
    }

    /** 获取阅读位置字符偏移 */
    fun getReadingProgress(): Int = currentCharOffset

    fun onFontChanged(newFontId: String) {
        fontUsageTracker.onFontChanged(newFontId)
    }

    /**
     * Closes font usage first, then saves the position before the trackers are stopped.
     */
    override fun onCleared() {
        super.onCleared()
        fontUsageTracker.onLeave()
        savePosition()
        sessionTracker.stop()
        progressReporter.stop()
    }

    /**
     * Neighbour chapter data parsed from the next-article response.
     */
    internal data class NextArticleResult(
        val hasPrev: Boolean, val hasNext: Boolean,
        val prevId: Int, val nextId: Int,
        val prevTitle: String, val nextTitle: String
    )

    companion object {
        /**
         * Int.MAX_VALUE / 2 = 1073741823, the pager index of the first page after each pagination.
         */
        const val HALF_MAX = Int.MAX_VALUE / 2
        private const val PRECOMPUTE_RANGE = 2
    }
}
