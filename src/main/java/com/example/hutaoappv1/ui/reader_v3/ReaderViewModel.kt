/*
 * Holds the reader screen's state: it loads a chapter's text (cached copy first, network refresh
 * behind it), restores the saved reading position, and keeps bookshelf, rating, chapter-list and
 * neighbouring-chapter state. loadArticle and navigateToChapter fetch through fetchArticle on the
 * IO dispatcher and set articleData. The UI then hands the text, a TextMeasurer and the container
 * size to initPagination, which works out the anchor page, stores it at pager index HALF_MAX in
 * pageCache and starts startPrecompute for the neighbouring pages. getPageContent fills any other
 * pager index by stepping from a cached page at most five indices away. All paging code shares
 * pageCache, a gap-free linearPageTable measured from offset 0 and reset when its layout key
 * changes, and paginationGeneration, which stops stale coroutines from writing; page turns, scroll
 * steps, seeks and boundary hints go to the UI through SharedFlows.
 */
package com.example.hutaoappv1.ui.reader_v3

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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class ReaderViewModel : ViewModel() {

    /**
     * Int.MAX_VALUE / 2 is 1073741823, so after each re-anchoring the pager can move about a
     * billion indices either way before it reaches 0 or Int.MAX_VALUE; pageCache keys are these
     * absolute indices, not page numbers.
     */
    companion object {
        /** Pager 初始页索引（Int.MAX_VALUE / 2），前后两侧均可翻页。 */
        const val HALF_MAX = Int.MAX_VALUE / 2
        /** 预计算范围：当前页前后各 N 页。 */
        private const val PRECOMPUTE_RANGE = 2
    }

    /**
     * The config instance is filled from ReaderConfigStore once, when the view model is built; the
     * paging layout key reads its fields, so changing a field invalidates the measured page table
     * on the next table access.
     */
    val config = ReaderConfig().also { ReaderConfigStore.load(it) }

    // ── 功能跟踪器（纯状态跟踪，无 UI 依赖）─────────────────
    val fontUsageTracker = FontUsageTracker(viewModelScope)
    /**
     * Both trackers run in viewModelScope and take their progress from startTracking's provider;
     * they are paused, resumed and finally stopped in onCleared together with the font tracker.
     */
    val sessionTracker = ReadingSessionTracker(viewModelScope)
    val progressReporter = ReadingProgressReporter(viewModelScope)

    // ── 文章数据 ─────────────────────────────────
    var articleData by mutableStateOf<ArticleData?>(null)
        internal set
    /**
     * Set from each loaded article and replaced only by a successful submitRating, so the score
     * the user just gave stays shown even though the cached article copy is not rewritten.
     */
    var userScore by mutableStateOf<Float?>(null)
    /**
     * Maps paragraph index to count. It is built with associate, so a duplicated dp_idx keeps the
     * count of its last entry; its hashCode is part of the linear page table key, so a new map
     * discards all measured pages.
     */
    var dpStatsMap by mutableStateOf<Map<Int, Int>>(emptyMap())
        internal set

    // ── 书架状态 ─────────────────────────────────
    var isInBookshelf by mutableStateOf(false)
        private set
    /**
     * True while a toggleBookshelf request is in flight; toggleBookshelf returns at once without a
     * callback while it is set.
     */
    var isBookshelfOperating by mutableStateOf(false)
        private set

    /**
     * Starts true so the screen shows loading before the first load finishes; the load coroutines
     * and loadLocalText set it back to false.
     */
    var isLoading by mutableStateOf(true)
        private set
    var errorMsg by mutableStateOf<String?>(null)
        private set
    var bookTitle by mutableStateOf("")
        private set

    // ── 分页状态 ─────────────────────────────────
    var cleanedText by mutableStateOf("")
        internal set
    /**
     * Plain fields, not Compose state. An id of 0 stands for no server chapter, as in
     * loadLocalText, and savePosition, caching, rating, bookshelf and chapter refresh all refuse
     * to act unless the ids are above 0.
     */
    internal var currentArticleId: Int = 0
    /**
     * Can be replaced by the book id the server returns in fetchBookInfoFromNetwork, so later
     * saves and cache calls use the server's id.
     */
    internal var currentBookId: Int = 0
    /**
     * Start offset, in cleanedText, of the page shown in paged mode; savePosition stores it and
     * initPagination uses it as the anchor offset when a restored offset exists.
     */
    var currentCharOffset by mutableIntStateOf(0)
        internal set
    /**
     * Percent in the range 0 to 100, not a fraction; the trackers read it truncated to an Int.
     */
    var readingProgress by mutableFloatStateOf(0f)
        internal set
    /**
     * Set by seekToProgress; cleared by the initPagination coroutine in paged mode or by
     * finishScrollSeek in scroll mode.
     */
    var isSeekingProgress by mutableStateOf(false)
        internal set

    /** 当前 Pager 页面索引，初始为 HALF_MAX。 */
    var currentPage by mutableIntStateOf(HALF_MAX)

    /** 分页缓存版本号，页面内容更新时递增，强制 Pager 刷新 */
    var pageContentVersion by mutableIntStateOf(0)
        internal set

    /** 当前页在线性页表中的索引（-1 表示未知） */
    var currentLinearPageIndex by mutableIntStateOf(-1)
        internal set
    /** 线性页表中已知的页数 */
    var knownLinearPageCount by mutableIntStateOf(0)
        internal set
    /** 线性页表是否已覆盖全文 */
    var isLinearPageTableComplete by mutableStateOf(false)
        internal set

    /** 当前页的线性页码（1 起，未知时为 0） */
    val currentLinearPageNumber: Int
        get() = if (currentLinearPageIndex >= 0) currentLinearPageIndex + 1 else 0

    /** 总页数（线性页表未完成时为 0） */
    val totalLinearPageCount: Int
        get() = if (isLinearPageTableComplete) knownLinearPageCount else 0

    /** 页面缓存：键为 Pager 位置索引。 */
    internal val pageCache = ConcurrentHashMap<Int, PageInfo>()

    /** 从正文开头起连续测量的页表，键值变化时清空。 */
    private val linearPageTable = mutableListOf<PageInfo>()
    /**
     * Compared with currentLinearPageTableKey() on every table access; when the two differ the
     * table and its page counters are reset before anything is read from it.
     */
    private var linearPageTableKey = ""

    /** 分页使用的文字区域宽度（px）。 */
    var pageTextWidthPx by mutableIntStateOf(0)
        /**
         * Set from the container width on each initPagination call, even when that width is 0 and
         * the paging coroutine then does nothing.
         */
        private set

    /** 第一页标题高度（px），由 measureHeaderHeight 写入。 */
    var firstPageHeaderHeightPx by mutableIntStateOf(0)
        private set

    // ── 后台预计算 ───────────────────────────────
    /** 预计算 Job，切页时取消旧的重新计算。 */
    private var precomputeJob: Job? = null
    /** 分页代次号，每次 initPagination 后递增，防止旧协程写入过期缓存。 */
    internal var paginationGeneration = 0

    /** 缓存的容器尺寸 & 测量器（用于 startPrecompute 中复用 initPagination 逻辑）。 */
    internal var cachedWidthPx: Int = 0
    private var cachedHeightPx: Int = 0
    /**
     * Null until the first initPagination call; getPageContent, onPageChanged, seekToProgress and
     * jumpToParagraphDPIndex return early while it is null, so no page is measured before the UI
     * has supplied a measurer.
     */
    private var cachedTextMeasurer: TextMeasurer? = null

    /**
     * 动态平均每页字符数。
     * 初始值 400；翻页时根据实测值指数移动平均更新，
     * 向前测量上一页时用于估算起点。
     */
    internal var avgCharsPerPage = 400

    /**
     * Carries +1 or -1 as the direction of an animated page turn. With no replay, a value emitted
     * while nobody collects is lost; the one-slot buffer lets tryEmit succeed while a collector is
     * busy, and a second emit into a full buffer is dropped.
     */
    private val _pageNavRequest = MutableSharedFlow<Int>(extraBufferCapacity = 1)
    val pageNavRequest: SharedFlow<Int> = _pageNavRequest.asSharedFlow()

    // ── 滚动模式导航 ──────────────────────────────────
    private val _scrollNavRequest = MutableSharedFlow<Int>(extraBufferCapacity = 1)
    val scrollNavRequest: SharedFlow<Int> = _scrollNavRequest.asSharedFlow()

    // ── 滚动模式进度跳转（按百分比） ──────────────────────────────────
    private val _scrollSeekRequest = MutableSharedFlow<Float>(extraBufferCapacity = 1)
    val scrollSeekRequest: SharedFlow<Float> = _scrollSeekRequest.asSharedFlow()

    /** 待应用的滚动跳转百分比；UI 层消费后再清空，避免竞态 */
    var pendingScrollSeekPercent by mutableStateOf<Float?>(null)
        private set

    // ── 边界提示 ──────────────────────────────────
    private val _boundaryHint = MutableSharedFlow<Boolean>(extraBufferCapacity = 1)
    val boundaryHint: SharedFlow<Boolean> = _boundaryHint.asSharedFlow()

    // ── 书籍与章节状态 ──────────────────────────────
    var bookInfo by mutableStateOf<ArticleCache.BookInfo?>(null)
        private set
    /**
     * True while loadBookInfo is reading the cache and asking the server; cleared in finally,
     * whatever the outcome.
     */
    var isLoadingBookInfo by mutableStateOf(false)
        private set
    /**
     * Guards refreshChapters against a second concurrent request; a call made while it is set
     * returns without invoking its callback.
     */
    var isRefreshingChapters by mutableStateOf(false)
        private set

    /**
     * The neighbour fields are cleared by navigateToChapter and loadLocalText and filled only by
     * loadNextArticleInfo when the server answers.
     */
    var hasPrevChapter by mutableStateOf(false)
        internal set
    /** 是否有下一章 */
    var hasNextChapter by mutableStateOf(false)
        internal set
    /**
     * 0 means no previous chapter; fetchNextArticleInfo returns 0 whenever has_prev is false, even
     * if an id is present.
     */
    var prevArticleId by mutableIntStateOf(0)
        internal set
    var nextArticleId by mutableIntStateOf(0)
        internal set
    var prevArticleTitle by mutableStateOf("")
        internal set
    var nextArticleTitle by mutableStateOf("")
        internal set

    /** 章节切换中标志，防止重复触发 */
    var isNavigatingChapter by mutableStateOf(false)
        private set

    /** 恢复到的滚动列表条目索引（-1 表示无保存或不在滚动模式下） */
    var restoredScrollIndex: Int = -1
        private set

    /** UI 层 Sync 后同步的最后滚动位置，ViewModel 不可见 LazyListState */
    var lastScrollIndex: Int = -1
    /**
     * Written by the UI from its scroll state; savePosition stores both scroll fields alongside
     * the char offset and progress.
     */
    var lastScrollPixelOffset: Int = 0

    /** 实际屏幕密度（px/dp），默认 1f，分页测量时用于 dp→px 换算。 */
    var screenDensity: Float = 1f

    /** 恢复到的滚动条目内像素偏移（溢出项部分内容滑过） */
    var restoredScrollPixelOffset: Int = 0
        private set

    /** 恢复到的 charOffset（0 表示无保存） */
    internal var restoredCharOffset: Int = 0

    /** 实际恢复到的进度百分比（从 ReadingPositionStore 读取，与 restoredCharOffset 配套） */
    var restoredProgress: Float = 0f
        private set

    /** 位置是否已恢复（本地记录或服务端进度） */
    var positionRestored: Boolean = false
        private set

    // ═══════════════════════════════════════════════════════
    // 加载文章（通过缓存层）
    // ═══════════════════════════════════════════════════════

    fun loadArticle(bookId: Int, articleId: Int, bookTitleHint: String = "") {
        // 先设置书名（如果传入了），避免书名闪现
        if (bookTitleHint.isNotEmpty()) bookTitle = bookTitleHint
        // ── 功能跟踪 ──
        val tracker_fontId = config.fontId
        // The font is recorded on entering a chapter, before any loading, so font-use tracking
        // counts the chapter even when its fetch fails.
        fontUsageTracker.onChapterEnter(tracker_fontId)
        // The ids are switched synchronously, before the fetch starts, so savePosition, rating and
        // bookshelf calls already refer to the new chapter, and the background refresh in
        // fetchArticle can compare against currentArticleId.
        currentBookId = bookId
        currentArticleId = articleId
        // The activity keeps this view model: the last visit's chapter and page go, so the screen is
        // laid out afresh at the position restored below
        articleData = null
        currentPage = HALF_MAX
        currentCharOffset = 0
        readingProgress = 0f
        pageCache.clear()
        cleanedText = ""

        // Runs on the main dispatcher; only the fetch itself moves to IO, so every state write
        // below happens on the main thread.
        viewModelScope.launch {
            isLoading = true
            errorMsg = null
            try {
                // fetchArticle can set errorMsg itself (no permission, a server message, no
                // network) and then returns null, which is why errorMsg is cleared just before
                // this call and the catch only writes it when nothing else has.
                val article = withContext(Dispatchers.IO) {
                    fetchArticle(bookId, articleId)
                }

                // A null article leaves the error from fetchArticle on screen, but the chapter
                // list and neighbour info below are still requested.
                if (article != null) {
                    articleData = article
                    userScore = article.userScore
                    // Example: dpStats with (3, 5) and (7, 2) give the map {3=5, 7=2}; a null list
                    // gives an empty map.
                    dpStatsMap = article.dpStats?.associate { it.dpIdx to it.count } ?: emptyMap()
                    // 书架状态：优先本地缓存（用户刚操作的书籍优先），其次服务器数据
                    isInBookshelf = BookshelfStatusStore.get(bookId) ?: (article.isInBookshelf == 1)

                    // 恢复阅读位置：优先本地，其次服务端（支持设备间同步）
                    restoredCharOffset = ReadingPositionStore.getCharOffset(bookId, articleId)
                    // Each of the four values is read separately from ReadingPositionStore for
                    // this book and chapter; the scroll index counts as a saved record only when
                    // it is 0 or more, the offset and progress only when above 0.
                    restoredProgress = ReadingPositionStore.getProgress(bookId, articleId)
                    restoredScrollIndex = ReadingPositionStore.getScrollIndex(bookId, articleId)
                    restoredScrollPixelOffset = ReadingPositionStore.getScrollPixelOffset(bookId, articleId)
                    // 标记本地是否真的有位置记录
                    val hasLocalPosition = restoredCharOffset > 0 || restoredProgress > 0f || restoredScrollIndex >= 0
                    // 本地为空（如新设备）→ 使用服务端返回的 read_progress
                    if (!hasLocalPosition && article.readProgress > 0) {
                        // Example: on a new device nothing is stored locally (offset 0, progress
                        // 0, index below 0) and the server reports 35, so restoredProgress becomes
                        // 35f while restoredCharOffset stays 0.
                        restoredProgress = article.readProgress.toFloat()
                        SecurityManager.devLog("loadArticle: new device, using server progress=${article.readProgress}%")
                    }
                    // True with either source, so a server-only progress of 35 still marks the
                    // position as restored.
                    positionRestored = hasLocalPosition || article.readProgress > 0
                    // Only a stored char offset moves the paged position; a progress-only restore
                    // leaves currentCharOffset at 0 and pagination starts at the offset it is
                    // given.
                    if (restoredCharOffset > 0) currentCharOffset = restoredCharOffset

                    SecurityManager.devLog("loadArticle: restored offset=$restoredCharOffset progress=${String.format("%.1f", restoredProgress)}% scrollIdx=$restoredScrollIndex scrollPx=$restoredScrollPixelOffset localPos=$hasLocalPosition")

                    // 记录最后阅读，用于首页显示
                    saveLastReadForHome(
                        bookId, articleId,
                        article.articleTitle, bookTitle,
                        article.bookCover ?: ""
                    )
                }

                // 书籍导航：获取章节列表并更新 bookInfo
                // 内部先显示缓存，服务端数据有变化才应用
                loadBookInfo(articleId)

                // 异步获取下一章信息
                loadNextArticleInfo(articleId)

            } catch (e: Exception) {
                SecurityManager.devLog("loadArticle error: ${e.javaClass.simpleName}: ${e.message}")
                // A message already set by fetchArticle wins over this generic one.
                if (errorMsg == null) errorMsg = "获取失败，请稍后重试"
            } finally {
                // Runs once the article is set and the two follow-up loads have been launched; the
                // chapter list and neighbours may still be loading after isLoading turns false.
                isLoading = false
            }
        }
    }

    // ═══════════════════════════════════════════════════════
    // 加载本地文本文件（不走网络）
    // ═══════════════════════════════════════════════════════

    fun loadLocalText(bookTitleHint: String, content: String) {
        // A blank hint falls back to a fixed title, which is also used as the chapter title below.
        bookTitle = bookTitleHint.ifBlank { "文本文件" }
        // With both ids at 0, savePosition, cacheCurrentArticle, submitRating, toggleBookshelf and
        // refreshChapters all do nothing or report that the data is not loaded.
        currentBookId = 0
        currentArticleId = 0

        // The text is wrapped as a chapter with id 0, so the same paging path can display it; no
        // network or cache call is made.
        articleData = ArticleData(
            articleId = 0,
            articleTitle = bookTitle,
            articleContent = content,
            authorName = "",
            isInBookshelf = 0,
            readProgress = 0,
            dpStats = emptyList(),
            bookCover = null
        )

        // 初始化空章节/书架状态
        userScore = null
        // Every value left over from a previously viewed server chapter is cleared, so no rating,
        // bookshelf or neighbour-chapter state from it shows on the text file.
        dpStatsMap = emptyMap()
        isInBookshelf = false
        bookInfo = null
        hasPrevChapter = false
        hasNextChapter = false
        prevArticleId = 0
        nextArticleId = 0
        prevArticleTitle = ""
        nextArticleTitle = ""

        // Local text never restores a position: the offsets are zero, the scroll index is below 0,
        // and positionRestored is false.
        restoredCharOffset = 0
        restoredProgress = 0f
        restoredScrollIndex = -1
        restoredScrollPixelOffset = 0
        positionRestored = false
        currentCharOffset = 0
        readingProgress = 0f

        // Everything here is set synchronously, so loading ends at once; pagination is left to the
        // next initPagination call.
        errorMsg = null
        isLoading = false
    }

    /**
     * Records the last-read chapter in two stores, the LastReadStore of this package and the one
     * in ui.reader, with the same values. A blank cover falls back to the cover of the global
     * last-read entry, first from this package's store and then from the other, so a chapter
     * without a cover keeps the cover recorded before.
     */
    private fun saveLastReadForHome(
        bookId: Int, articleId: Int,
        articleTitle: String,
        bookTitle: String,
        bookCover: String
    ) {
        // Callers pass this.bookTitle, so a blank value here can only fall back to the same
        // property; the parameter mainly lets the background refresh pass a title as well.
        val effectiveBookTitle = bookTitle.ifBlank { this.bookTitle }
        val effectiveBookCover = bookCover
            .ifBlank { LastReadStore.getGlobalLastRead()?.bookCover ?: "" }
            .ifBlank { com.example.hutaoappv1.ui.reader.LastReadStore.getGlobalLastRead()?.bookCover ?: "" }
        LastReadStore.save(bookId, articleId, articleTitle, effectiveBookTitle, effectiveBookCover)
        com.example.hutaoappv1.ui.reader.LastReadStore.save(bookId, articleId, articleTitle, effectiveBookTitle, effectiveBookCover)
    }

    /**
     * The provider reads readingProgress at each call rather than capturing it now, so both
     * trackers see live progress truncated to an Int, e.g. 42.9 gives 42.
     */
    fun startTracking(bookId: Int, articleId: Int) {
        val progressProvider = { readingProgress.toInt() }
        sessionTracker.start(bookId, articleId, progressProvider)
        progressReporter.start(bookId, articleId, progressProvider)
    }

    /**
     * Pause and resume always go to both trackers together; the font tracker is not paused.
     */
    fun pauseTracking() {
        sessionTracker.pause()
        progressReporter.pause()
    }

    fun resumeTracking() {
        sessionTracker.resume()
        progressReporter.resume()
    }

    // ═══════════════════════════════════════════════════════
    // 保存阅读位置（onPause / 切章节前调用）
    // ═══════════════════════════════════════════════════════

    fun savePosition() {
        // A blank cleanedText means pagination has not yet set text for this chapter, so no
        // position of 0 is written over a stored one while a chapter is loading.
        if (currentBookId > 0 && currentArticleId > 0 && cleanedText.isNotBlank()) {
            ReadingPositionStore.save(
                currentBookId, currentArticleId,
                currentCharOffset, readingProgress,
                lastScrollIndex, lastScrollPixelOffset
            )
        }
    }

    // ═══════════════════════════════════════════════════════
    // 文章缓存（ArticleCache 集成）
    // ═══════════════════════════════════════════════════════

    // ── 公开操作（供 UI 调用） ──────────────────────────────
    fun cacheCurrentArticle(): Boolean {
        // A chapter that is already in the cache, temporary or permanent, is only promoted to
        // permanent, and its stored JSON is not rewritten.
        if (currentBookId <= 0 || currentArticleId <= 0) return false
        if (ArticleCache.isCached(currentBookId, currentArticleId)) {
            ArticleCache.makePermanent(currentBookId, currentArticleId)
            return true
        }
        val article = articleData ?: return false
        // Numbers are stored as Double because parseArticleData reads them with as? Double,
        // matching how Gson turns JSON numbers into a Map; only these keys are written, so a copy
        // read back later gives null score, rating and dp stats.
        val dataMap = mapOf(
            "article_id" to article.articleId.toDouble(),
            "article_title" to article.articleTitle,
            "article_abstract" to article.articleAbstract,
            "article_content" to article.articleContent,
            "author_name" to article.authorName,
            "author_avatar" to article.authorAvatar,
            "is_in_bookshelf" to article.isInBookshelf.toDouble(),
            "read_progress" to article.readProgress.toDouble(),
            "book_cover" to (article.bookCover ?: "")
        )
        val jsonStr = Gson().toJson(dataMap)
        // Stored permanently, with the chapter title, book title and cover kept alongside the
        // JSON.
        ArticleCache.cacheArticle(currentBookId, currentArticleId, jsonStr, permanent = true, articleTitle = article.articleTitle, bookTitle = bookTitle, bookCover = article.bookCover ?: "")
        return true
    }

    /**
     * Only the permanent mark is removed for the current chapter; ids of 0 do nothing.
     */
    fun removeCacheCurrentArticle() {
        if (currentBookId > 0 && currentArticleId > 0) {
            ArticleCache.removePermanent(currentBookId, currentArticleId)
        }
    }

    /**
     * Reads the permanent mark only, so a chapter held just in the temporary cache reports false
     * here.
     */
    val isCurrentArticleCached: Boolean
        get() = currentBookId > 0 && currentArticleId > 0 &&
            ArticleCache.isPermanent(currentBookId, currentArticleId)

    // ── 目录（ChapterListSheet） ──────────────────────────────
    /** The chapter being read counts as complete; any other chapter when its text is in ArticleCache. */
    fun isChapterCachedComplete(chapter: ArticleCache.ChapterItem, chapters: List<ArticleCache.ChapterItem>, currentArticleId: Int): Boolean =
        chapter.articleId == currentArticleId || (chapter in chapters && ArticleCache.isCached(currentBookId, chapter.articleId))

    /** Purchase state of a chapter; the chapter list carries none, so it is unknown (null). */
    fun isChapterPurchased(chapter: ArticleCache.ChapterItem): Boolean? = null

    /** Whether a chapter is locked; the chapter list carries no lock, so none is. */
    fun isChapterLocked(chapter: ArticleCache.ChapterItem): Boolean = false

    /** Opens the chapter picked in the catalogue ([index] is its place in the chapter list). */
    fun skipToChapter(articleId: Int, index: Int) {
        // The index is not used; the article id decides, and picking the chapter already open or
        // an id of 0 does nothing.
        if (articleId > 0 && articleId != currentArticleId) navigateToChapter(currentBookId, articleId)
    }

    // ═══════════════════════════════════════════════════════
    // 书籍导航：首次加载展示缓存，后续服务端返回才更新
    // ═══════════════════════════════════════════════════════

    // 首次加载展示缓存 → 异步单次请求服务端 → 有变化才更新 UI
    fun loadBookInfo(articleId: Int) {
        // Runs on the main dispatcher, with the cache read and the network call on IO. The cached
        // list is shown first; the server's list replaces it only if it differs.
        viewModelScope.launch {
            isLoadingBookInfo = true
            try {
                // 第一步：立即展示缓存书目信息
                val cached = withContext(Dispatchers.IO) { ArticleCache.getCachedBookInfo(currentBookId) }
                // A missing cache entry leaves any bookInfo from an earlier call on screen until
                // the network answers.
                if (cached != null) {
                    bookInfo = cached
                    SecurityManager.devLog("loadBookInfo: showing cached bookInfo bookId=${cached.bookId} chapters=${cached.chapters.size}")
                }
                // 第二步：异步请求服务端刷新书目列表（仅一次）
                val fresh = withContext(Dispatchers.IO) {
                    // fetchBookInfoFromNetwork can also change currentBookId and bookTitle as a
                    // side effect.
                    fetchBookInfoFromNetwork(articleId)
                }
                // 第三步：服务端返回新数据 → 更新 UI
                if (fresh != null) {
                    // 检查是否有变化（章节数变化或 ID 列表变化）
                    val hasChanged = cached == null ||
                        cached.chapters.size != fresh.chapters.size ||
                        cached.chapters.map { it.articleId } != fresh.chapters.map { it.articleId }
                    // Only the chapter count and the order of article ids are compared. Example:
                    // cached ids [3, 5] and fresh ids [3, 5] with new titles keep the cached list;
                    // fresh ids [3, 5, 8] replace it.
                    if (hasChanged) {
                        bookInfo = fresh
                        SecurityManager.devLog("loadBookInfo: updated from network, chapters=${fresh.chapters.size}")
                    } else {
                        SecurityManager.devLog("loadBookInfo: network data unchanged, keeping cache")
                    }
                }
                // 网络失败时已展示缓存，保持现状
            } catch (e: Exception) {
                SecurityManager.devLog("loadBookInfo error: ${e.message}")
            } finally {
                // Cleared whether the network gave data, none, or threw.
                isLoadingBookInfo = false
            }
        }
    }

    /** 从服务端获取书籍信息（含完整章节列表）。 */
    internal fun fetchBookInfoFromNetwork(articleId: Int): ArticleCache.BookInfo? {
        // The answer is a map of the decoded JSON, so numbers are read as Double and converted;
        // any exception in the request or parsing gives null.
        try {
            val json = articlePost(
                "http://203.0.113.10:54726/api/app/an/a/api/get_book_by_article.php",
                mapOf(
                    "token" to UserSession.token,
                    "merchant_id" to AppConfig.MERCHANT_ID,
                    "site_id" to AppConfig.SITE_ID,
                    "article_id" to articleId
                )
            ) ?: return null

            // A missing or non-numeric code becomes -1 and so counts as failure, like any code
            // other than 0.
            if ((json["code"] as? Double)?.toInt() ?: -1 != 0) return null
            val dataObj = json["data"] as? Map<*, *> ?: return null

            // A missing book_id gives 0, and then the result is neither cached nor allowed to
            // change currentBookId.
            val fetchedBookId = (dataObj["book_id"] as? Double)?.toInt() ?: 0
            // Each chapter entry is read field by field; a missing id or sort becomes 0 and a
            // missing title an empty string.
            val chaptersRaw = dataObj["chapters"] as? List<Map<String, Any?>>
            val chapters = chaptersRaw?.map { item ->
                ArticleCache.ChapterItem(
                    articleId = (item["article_id"] as? Double)?.toInt() ?: 0,
                    articleTitle = (item["article_title"] as? String) ?: "",
                    articleSort = (item["article_sort"] as? Double)?.toInt() ?: 0
                )
            } ?: emptyList()

            // The nested bookinfo object is preferred for name, cover and author; the top-level
            // data keys are used only when it lacks a value.
            val bookinfo = dataObj["bookinfo"] as? Map<*, *>
            // articleCount falls back to the number of chapters received. The list is ordered by
            // article_sort ascending, and sortedBy is stable, so chapters with equal sort values
            // keep the server's order.
            val info = ArticleCache.BookInfo(
                bookId = fetchedBookId,
                bookName = (bookinfo?.get("book_title") as? String)
                    ?: (dataObj["book_name"] as? String) ?: "",
                bookCover = (bookinfo?.get("book_cover") as? String)
                    ?: (dataObj["book_cover"] as? String) ?: "",
                authorName = (bookinfo?.get("author_name") as? String)
                    ?: (dataObj["author_name"] as? String) ?: "",
                articleCount = (dataObj["article_count"] as? Double)?.toInt() ?: chapters.size,
                chapters = chapters.sortedBy { it.articleSort }
            )

            // 写入缓存
            if (fetchedBookId > 0) {
                // The server's book id replaces the one the reader was opened with, so later
                // saves, cache calls and refreshes use it.
                currentBookId = fetchedBookId
                ArticleCache.cacheBookInfo(fetchedBookId, info)
            }
            // The title is filled in only when none is known yet, so a title passed in by the
            // caller is never overwritten.
            if (bookTitle.isBlank() && info.bookName.isNotBlank()) {
                bookTitle = info.bookName
            }

            return info
        } catch (e: Exception) {
            SecurityManager.devLog("fetchBookInfoFromNetwork error: ${e.message}")
            return null
        }
    }

    /** 手动刷新章节列表，结果通过 onResult 回调。 */
    fun refreshChapters(onResult: (Boolean, String) -> Unit) {
        // A reader opened on local text or not yet loaded has book id 0 and gets an immediate
        // failure callback.
        if (currentBookId <= 0) {
            onResult(false, "书籍信息未加载")
            return
        }
        // A second tap while a refresh runs is ignored without a callback.
        if (isRefreshingChapters) return
        viewModelScope.launch {
            isRefreshingChapters = true
            try {
                val result = withContext(Dispatchers.IO) {
                    // Runs on IO; the pair or null is returned to the main dispatcher, where the
                    // callback runs.
                    fetchRefreshChapters(currentBookId)
                }
                if (result != null) {
                    val (msg, addedCount) = result
                    // A non-null result carries the message to show; only an added count above 0
                    // triggers reloading the chapter list, so new chapters appear in navigation.
                    onResult(true, msg)
                    // 新增了章节：主动刷新 loadBookInfo 以更新跨章导航
                    if (addedCount > 0) loadBookInfo(currentArticleId)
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

    /** 调用刷新章节接口并解析结果消息。返回 Pair(消息, 新增章节数)，请求失败返回 null。 */
    internal fun fetchRefreshChapters(bookId: Int): Pair<String, Int>? {
        try {
            val json = articlePost(
                "http://203.0.113.10:54726/api/app/an/a/api/refresh_chapters.php",
                mapOf(
                    "token" to UserSession.token,
                    "merchant_id" to AppConfig.MERCHANT_ID,
                    "site_id" to AppConfig.SITE_ID,
                    "book_id" to bookId
                )
            ) ?: return null

            // A missing code becomes -1; a missing message falls back to a generic failure text.
            val code = (json["code"] as? Double)?.toInt() ?: -1
            val message = json["message"] as? String ?: "刷新失败"
            if (code == 0) {
                val data = json["data"] as? Map<*, *>
                val addedCount = (data?.get("added_chapter_count") as? Double)?.toInt() ?: 0
                // On success the message is built here from the added count rather than taken from
                // the server, e.g. 3 added gives a message saying three chapters were added.
                val msg = if (addedCount > 0) "刷新成功，新增${addedCount}章"
                          else "刷新成功，暂无新章节"
                return msg to addedCount
            } else {
                return message to 0
            }
        } catch (e: Exception) {
            SecurityManager.devLog("fetchRefreshChapters error: ${e.message}")
            return null
        }
    }

    // ═══════════════════════════════════════════════════════
    // 下一章信息
    // ═══════════════════════════════════════════════════════

    // 获取上下章信息：服务端查询
    fun loadNextArticleInfo(articleId: Int) {
        // Fetches on IO and switches to the main dispatcher only to write the six neighbour
        // fields; a null answer leaves them as they are, which after navigateToChapter means
        // cleared.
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
            } catch (e: Exception) {
                SecurityManager.devLog("loadNextArticleInfo error: ${e.message}")
            }
        }
    }

    // 从服务端获取上下章信息（以服务端为准）
    private fun fetchNextArticleInfo(articleId: Int): NextArticleResult? {
        // Same request wrapper and code check as the other server calls; any exception gives null.
        try {
            val json = articlePost(
                "http://203.0.113.10:54726/api/app/an/a/api/get_next_article.php",
                mapOf(
                    "token" to UserSession.token,
                    "merchant_id" to AppConfig.MERCHANT_ID,
                    "site_id" to AppConfig.SITE_ID,
                    "article_id" to articleId
                )
            ) ?: return null

            if ((json["code"] as? Double)?.toInt() ?: -1 != 0) return null
            val dataObj = json["data"] as? Map<*, *> ?: return null

            // The flags must arrive as JSON booleans; a missing or non-boolean value counts as
            // false.
            val hasNext = dataObj["has_next"] as? Boolean ?: false
            val hasPrev = dataObj["has_prev"] as? Boolean ?: false

            val prevId = if (hasPrev) (dataObj["prev_article_id"] as? Double)?.toInt() ?: 0 else 0
            // The next chapter's id and title come from the plain article_id and article_title
            // keys of data, the previous chapter's from the prev_ keys; both are zeroed or blanked
            // when their flag is false.
            val nextId = if (hasNext) (dataObj["article_id"] as? Double)?.toInt() ?: 0 else 0
            val prevTitle = if (hasPrev) dataObj["prev_article_title"] as? String ?: "" else ""
            val nextTitle = if (hasNext) dataObj["article_title"] as? String ?: "" else ""

            return NextArticleResult(hasPrev, hasNext, prevId, nextId, prevTitle, nextTitle)
        } catch (e: Exception) {
            SecurityManager.devLog("fetchNextArticleInfo error: ${e.message}")
            return null
        }
    }

    /**
     * One server answer about the neighbouring chapters; ids are 0 and titles empty where the
     * matching flag is false.
     */
    internal data class NextArticleResult(
        val hasPrev: Boolean,
        val hasNext: Boolean,
        val prevId: Int,
        val nextId: Int,
        val prevTitle: String,
        val nextTitle: String
    )

    // ═══════════════════════════════════════════════════════
    // 跳转到指定章节（前/下一章按钮）
    // ═══════════════════════════════════════════════════════

    fun navigateToChapter(bookId: Int, articleId: Int) {
        /**
         * While a switch is running any further request returns at once, so repeated taps load
         * only one chapter.
         */
        if (isNavigatingChapter) return
        /**
         * The outgoing chapter's position is stored before the ids change, so it is saved under
         * the old book and chapter.
         */
        savePosition()
        /**
         * Tracking is restarted for the new chapter before its text arrives, so reading time is
         * counted from the tap.
         */
        startTracking(bookId, articleId)

        /**
         * Everything about the old chapter's position is cleared synchronously, so a save or
         * progress read during the fetch cannot carry the old offset into the new chapter.
         */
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
        /**
         * Paging re-anchors at the middle pager index for the new chapter.
         */
        currentPage = HALF_MAX
        // The neighbours are the new chapter's only once loadNextArticleInfo answers for it.
        hasPrevChapter = false
        hasNextChapter = false
        prevArticleId = 0
        nextArticleId = 0
        prevArticleTitle = ""
        nextArticleTitle = ""
        // 章节切换：清空页面缓存，强制新章节重新分页
        pageCache.clear()
        /**
         * A blank cleanedText makes savePosition and getPageContent do nothing until
         * initPagination supplies the new chapter's text.
         */
        cleanedText = ""

        /**
         * Main-dispatcher coroutine with the fetch on IO, following the same order as loadArticle.
         */
        viewModelScope.launch {
            isLoading = true
            errorMsg = null
            try {
                val article = withContext(Dispatchers.IO) {
                    fetchArticle(bookId, articleId)
                }

                if (article != null) {
                    articleData = article
                    userScore = article.userScore
                    dpStatsMap = article.dpStats?.associate { it.dpIdx to it.count } ?: emptyMap()
                    // 书架状态：优先本地缓存
                    isInBookshelf = BookshelfStatusStore.get(bookId) ?: (article.isInBookshelf == 1)

                    restoredCharOffset = ReadingPositionStore.getCharOffset(bookId, articleId)
                    restoredProgress = ReadingPositionStore.getProgress(bookId, articleId)
                    restoredScrollIndex = ReadingPositionStore.getScrollIndex(bookId, articleId)
                    restoredScrollPixelOffset = ReadingPositionStore.getScrollPixelOffset(bookId, articleId)
                    // Same rule as in loadArticle: local values count as a record when the offset
                    // or progress is above 0 or the scroll index is 0 or more, and only then is
                    // the server's progress ignored.
                    val hasLocalPositionNav = restoredCharOffset > 0 || restoredProgress > 0f || restoredScrollIndex >= 0
                    if (!hasLocalPositionNav && article.readProgress > 0) {
                        restoredProgress = article.readProgress.toFloat()
                    }
                    positionRestored = hasLocalPositionNav || article.readProgress > 0
                    if (restoredCharOffset > 0) currentCharOffset = restoredCharOffset

                    // 更新最后阅读记录
                    saveLastReadForHome(
                        bookId, articleId,
                        article.articleTitle, bookTitle,
                        article.bookCover ?: ""
                    )
                }

                // Only the neighbour info is reloaded here; bookInfo keeps its current chapter
                // list.
                loadNextArticleInfo(articleId)

            } catch (e: Exception) {
                SecurityManager.devLog("navigateToChapter error: ${e.message}")
                if (errorMsg == null) errorMsg = "获取失败，请稍后重试"
            } finally {
                // Both flags are cleared even after a failure, so a later chapter switch is never
                // blocked.
                isLoading = false
                isNavigatingChapter = false
            }
        }
    }

    // ═══════════════════════════════════════════════════════
    // 网络请求辅助
    // ═══════════════════════════════════════════════════════

    // 加载文章数据：缓存优先展示，后台拉取最新版本更新缓存和 UI
    internal fun fetchArticle(bookId: Int, articleId: Int): ArticleData? {
        // Users below level 2 get a permission message and no request is made.
        if (UserSession.userInfo.level < 2) {
            errorMsg = "暂无看书权限，请前往个人中心领取"
            return null
        }
        SecurityManager.devLog("fetchArticle: bookId=$bookId, articleId=$articleId")
        // A cached copy is returned at once; the network copy is fetched afterwards in the
        // background.
        val cachedStr = ArticleCache.getCachedArticle(bookId, articleId)
        if (cachedStr != null) {
            try {
                val cachedMap = Gson().fromJson<Map<String, Any?>>(
                    cachedStr,
                    object : com.google.gson.reflect.TypeToken<Map<String, Any?>>() {}.type
                )
                SecurityManager.devLog("fetchArticle: showing cached version first, book=$bookId art=$articleId")
                // The cached JSON goes through the same parser as the network data, so both give
                // the same ArticleData shape.
                val cachedData = parseArticleData(cachedMap)
                // 后台拉取最新版本，内容变化则更新缓存和 UI
                viewModelScope.launch(Dispatchers.IO) {
                    // fetchFromNetwork also rewrites the cache entry, so the next open shows the
                    // newer copy even when this screen keeps the old one.
                    val fresh = fetchFromNetwork(bookId, articleId)
                    // 网络拉取成功 → 缓存已更新 → 更新「阅读历史」+「最后阅读」的封面/书名/章节标题
                    if (fresh != null) {
                        // Any successful fetch refreshes the home screen's last-read entry with
                        // the latest title and cover, whether or not the text changed.
                        saveLastReadForHome(
                            bookId, articleId,
                            fresh.articleTitle, bookTitle,
                            fresh.bookCover ?: ""
                        )
                    }
                    // Only a change in the text itself replaces the shown article; a changed
                    // title, score or cover alone keeps the cached copy on screen.
                    if (fresh != null && fresh.articleContent != cachedData.articleContent) {
                        SecurityManager.devLog("fetchArticle: content changed, updating to latest version")
                        withContext(Dispatchers.Main) {
                            // The user may have switched chapters while this request ran; the
                            // fresh data is applied only if the same chapter is still open.
                            if (currentArticleId == articleId) {
                                articleData = fresh
                                userScore = fresh.userScore
                                dpStatsMap = fresh.dpStats?.associate { it.dpIdx to it.count } ?: emptyMap()
                            }
                        }
                    } else {
                        SecurityManager.devLog("fetchArticle: content unchanged or network failed, keeping cache")
                    }
                }
                // Returned before the background request finishes, so the caller shows the cached
                // text without waiting for the network.
                return cachedData
            } catch (e: Exception) {
                // A cache entry that cannot be parsed is skipped and the network path below is
                // used.
                SecurityManager.devLog("fetchArticle cache parse error: ${e.message}")
            }
        }
        // 缓存未命中：网络拉取并缓存
        val fresh = fetchFromNetwork(bookId, articleId)
        // A fresh network copy is returned as is; it has already been written to the cache.
        if (fresh != null) {
            return fresh
        }
        // A server message set by fetchFromNetwork takes priority; this text is used only when no
        // message was set, such as when no answer came or data was missing.
        if (errorMsg == null) errorMsg = "网络连接失败，请检查网络"
        return null
    }

    /**
     * Posts the ids and the session token, parses the answer and caches its raw JSON; it never
     * throws, and returns null after any failure.
     */
    private fun fetchFromNetwork(bookId: Int, articleId: Int): ArticleData? {
        try {
            val json = articlePost(
                "http://203.0.113.10:54726/api/app/an/a/api/get_article.php",
                mapOf(
                    "token" to UserSession.token,
                    "merchant_id" to AppConfig.MERCHANT_ID,
                    "site_id" to AppConfig.SITE_ID,
                    "book_id" to bookId,
                    "article_id" to articleId
                )
            ) ?: return null

            val code = (json["code"] as? Double)?.toInt() ?: -1
            val message = json["message"] as? String ?: "获取失败，请稍后重试"
            if (code == 0) {
                // A success code with no data object returns null without setting a message, so
                // fetchArticle falls back to its network message.
                val dataMap = json["data"] as? Map<*, *> ?: return null
                @Suppress("UNCHECKED_CAST")
                val article = parseArticleData(dataMap as Map<String, Any?>)
                // The data map is serialised again with Gson and stored with the content length,
                // so reading it back from the cache gives the same fields as this answer.
                val rawJson = Gson().toJson(dataMap)
                ArticleCache.cacheArticle(
                    bookId, articleId, rawJson,
                    articleTitle = article.articleTitle,
                    bookTitle = bookTitle,
                    bookCover = article.bookCover ?: "",
                    contentLength = article.articleContent.length
                )
                return article
            } else {
                // The server's own failure text is shown to the user; a missing message uses the
                // generic one.
                errorMsg = message
                return null
            }
        } catch (e: Exception) {
            SecurityManager.devLog("fetchArticle network error: ${e.message}")
            return null
        }
    }

    /**
     * Maps decoded JSON to ArticleData: missing strings become empty, missing counts become 0, and
     * the score, rating and dp stats stay null when absent; article_id is read as Double and
     * converted to Long.
     */
    private fun parseArticleData(m: Map<String, Any?>): ArticleData {
        val dpStatsRaw = m["dp_stats"] as? List<*>
        val rating = m["article_rating"] as? Map<*, *>
        return ArticleData(
            articleId = (m["article_id"] as? Double)?.toLong() ?: 0,
            articleTitle = m["article_title"] as? String ?: "",
            articleAbstract = m["article_abstract"] as? String ?: "",
            articleContent = m["article_content"] as? String ?: "",
            authorName = m["author_name"] as? String ?: "",
            authorAvatar = m["author_avatar"] as? String ?: "",
            isInBookshelf = (m["is_in_bookshelf"] as? Double)?.toInt() ?: 0,
            readProgress = (m["read_progress"] as? Double)?.toInt() ?: 0,
            userScore = (m["user_score"] as? Double)?.toFloat(),
            articleRating = if (rating != null) ArticleRating(
                score = (rating["score"] as? Double)?.toFloat() ?: 0f,
                scoreNum = (rating["score_num"] as? Double)?.toInt() ?: 0,
                intro = rating["intro"] as? String ?: ""
            ) else null,
            dpStats = dpStatsRaw?.map { item ->
                val itemMap = item as Map<*, *>
                DpStat(
                    dpIdx = (itemMap["dp_idx"] as? Double)?.toInt() ?: 0,
                    count = (itemMap["count"] as? Double)?.toInt() ?: 0
                )
            },
            bookCover = m["book_cover"] as? String
        )
    }

    // POST 加密请求（同步阻塞，需在 IO 线程调用）
    internal fun articlePost(
        url: String,
        params: Map<String, Any?>
    ): Map<String, Any?>? = SecureRequestHelper.postEncryptedBlocking(
        url, params,
        SecureRequestHelper.Options(logTag = "readerArticlePost")
    )

    // ═══════════════════════════════════════════════════════
    // 评分
    // ═══════════════════════════════════════════════════════

    fun submitRating(score: Float, onResult: (Boolean, String) -> Unit) {
        // The ids are captured before the launch, so the rating goes to the chapter shown when the
        // user submitted it.
        val articleId = currentArticleId
        val bookId = currentBookId
        if (articleId <= 0 || bookId <= 0) {
            onResult(false, "文章信息未加载")
            return
        }
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    val params = mapOf(
                        "token" to UserSession.token,
                        "merchant_id" to AppConfig.MERCHANT_ID,
                        "site_id" to AppConfig.SITE_ID,
                        "article_id" to articleId,
                        "book_id" to bookId,
                        "score" to score
                    )
                    val json = articlePost("http://203.0.113.10:54726/api/app/an/a/api/submit_rating.php", params)
                    // A null answer counts as failure and gets a generic network message; success
                    // needs code 0.
                    val success = (json?.get("code") as? Double)?.toInt() == 0
                    val message = json?.get("message") as? String ?: "网络错误"
                    Triple(success, message, if (success) score else null)
                }
                if (result.first) {
                    // Only a successful submission changes userScore; a failure leaves the
                    // previous score shown.
                    userScore = result.third
                }
                onResult(result.first, result.second)
            } catch (e: Exception) {
                SecurityManager.devLog("submitRating error: ${e.message}")
                onResult(false, "网络错误")
            }
        }
    }

    // ═══════════════════════════════════════════════════════
    // 书架收藏 / 取消收藏
    // ═══════════════════════════════════════════════════════

    /** 切换收藏状态（1=添加，2=移除） */
    fun toggleBookshelf(onResult: (Boolean, String) -> Unit) {
        // Ids are captured up front so the request and the local store use the chapter shown at
        // the tap.
        val articleId = currentArticleId
        val bookId = currentBookId
        if (articleId <= 0 || bookId <= 0) {
            onResult(false, "书籍信息未加载")
            return
        }
        if (isBookshelfOperating) return
        // Set before the coroutine starts, so a second tap in the same frame is already rejected.
        isBookshelfOperating = true

        // 确定操作类型：未收藏→添加，已收藏→移除
        val operateType = if (isInBookshelf) 2 else 1

        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    val params = mapOf(
                        "token" to UserSession.token,
                        "merchant_id" to AppConfig.MERCHANT_ID,
                        "site_id" to AppConfig.SITE_ID,
                        "book_id" to bookId,
                        "article_id" to articleId,
                        "operate_type" to operateType
                    )
                    val json = articlePost("http://203.0.113.10:54726/api/app/an/a/api/bookshelf_operate.php", params)
                    val success = (json?.get("code") as? Double)?.toInt() == 0
                    val message = json?.get("message") as? String ?: "网络错误"
                    // The third value is the new membership: true after an add, false after a
                    // remove.
                    Triple(success, message, operateType == 1)
                }
                if (result.first) {
                    // The new state is written to BookshelfStatusStore so later loads take it
                    // before the server's flag.
                    isInBookshelf = result.third
                    // 本地缓存最新收藏状态，下次打开阅读器时优先使用
                    BookshelfStatusStore.save(bookId, result.third)
                }
                onResult(result.first, result.second)
            } catch (e: Exception) {
                SecurityManager.devLog("toggleBookshelf error: ${e.message}")
                onResult(false, "网络错误")
            } finally {
                // Cleared after every outcome, including exceptions, so the button never stays
                // locked.
                isBookshelfOperating = false
            }
        }
    }

    // ═══════════════════════════════════════════════════════
    // 分页引擎
    // ═══════════════════════════════════════════════════════

    /** 测量第一页标题高度并写入 [firstPageHeaderHeightPx]。 */
    fun measureHeaderHeight(textMeasurer: TextMeasurer, containerWidthPx: Int) {
        // Without a loaded article the previous header height is kept.
        val article = articleData ?: return
        // Density is passed so dp-based sizes match the real screen; effectiveHeight subtracts the
        // result for the page starting at offset 0.
        firstPageHeaderHeightPx = measureFirstPageHeaderHeight(
            textMeasurer,
            containerWidthPx,
            article.articleTitle,
            article.articleRating,
            config,
            screenDensity
        )
    }

    /** 重新分页：以目标偏移（或已恢复的位置）所在页为锚点，放在 HALF_MAX 位置。 */
    fun initPagination(
        fullText: String,
        textMeasurer: TextMeasurer,
        containerWidthPx: Int,
        containerHeightPx: Int,
        targetCharOffset: Int = 0,
        preferRestoredPosition: Boolean = true
    ) {
        SecurityManager.devLog("initPagination: targetCharOffset=$targetCharOffset currentCharOffset=$currentCharOffset restoredOffset=$restoredCharOffset")
        // 缓存容器尺寸，供后台预计算复用
        cachedWidthPx = containerWidthPx
        // The sizes and measurer are stored before the size check in the coroutine, so a zero size
        // also leaves getPageContent and startPrecompute unable to measure.
        pageTextWidthPx = containerWidthPx
        cachedHeightPx = containerHeightPx
        cachedTextMeasurer = textMeasurer

        // 新分页：取消旧预计算、递增代次号
        precomputeJob?.cancel()
        // 测量第一页标题高度（容器宽度可能已变化，如屏幕旋转或设置改边距）
        measureHeaderHeight(textMeasurer, containerWidthPx)
        // The generation is raised synchronously, so a newer call makes this call's coroutine and
        // any precompute launched earlier stop before writing; they compare their captured value
        // with paginationGeneration.
        val generation = ++paginationGeneration

        viewModelScope.launch {
            // A zero-sized container does nothing; the next call with a real size paginates.
            if (containerWidthPx <= 0 || containerHeightPx <= 0) return@launch
            // The text is stored inside the coroutine, so the layout key and all measurements
            // below use it.
            cleanedText = fullText
            // Any change in text, size, header height or the font and spacing settings discards
            // all pages measured under the old layout.
            resetLinearPageTableIfNeeded()

            // 优先恢复已保存的位置，否则使用传入的目标偏移
            val rawTarget = if (preferRestoredPosition && restoredCharOffset > 0) restoredCharOffset else targetCharOffset
            // Example: text of 1000 chars and target 5000 gives 999; empty text gives 0.
            val targetOffset = rawTarget.coerceIn(0, (fullText.length - 1).coerceAtLeast(0))
            // Measures forward from the end of the linear table until it covers the target,
            // yielding every four pages so the UI keeps drawing during a long seek.
            val pageStart = resolveSeekTargetPageStartYielding(targetOffset, textMeasurer)
            // 已有更新的分页请求时放弃本次结果
            if (generation != paginationGeneration) return@launch

            // The anchor is taken from the table when pageStart is a measured boundary; otherwise,
            // as when measuring stopped and the raw offset came back, one page is measured from
            // pageStart directly.
            val anchorPage = getLinearPageAtStart(pageStart, textMeasurer)
                ?: measureSinglePage(fullText, config, textMeasurer, containerWidthPx, effectiveHeight(pageStart), pageStart, dpStatsMap, screenDensity)
            // The old pages stay in the cache until the new anchor is ready, so the pager keeps
            // showing them during the measurement.
            pageCache.clear()
            currentPage = HALF_MAX
            // An empty anchor leaves the cache empty, and getPageContent then returns null for
            // every index.
            if (anchorPage.text.isNotEmpty()) {
                rememberLinearPage(anchorPage)
                updateAvgCharsPerPage(anchorPage)
                pageCache[HALF_MAX] = anchorPage
            }
            currentCharOffset = pageStart
            // Bumping the version makes the pager redraw its pages even though the index stays
            // HALF_MAX.
            pageContentVersion++
            updateProgress()
            isSeekingProgress = false
            // Fills the neighbours of the anchor in the background; getPageContent covers any page
            // the pager asks for before that finishes.
            startPrecompute(HALF_MAX, textMeasurer)
        }
    }

    /** 有效文字区域高度（px）：第一页需减去标题区高度，最少保留 100px。 */
    internal fun effectiveHeight(startOffset: Int): Int {
        // Example: a 2000 px container with a 300 px header gives 1700 px for the page starting at
        // offset 0; a 1950 px header would give 50, raised to 100. Every other page uses the full
        // height.
        return if (startOffset == 0 && firstPageHeaderHeightPx > 0)
            (cachedHeightPx - firstPageHeaderHeightPx).coerceAtLeast(100)
        else cachedHeightPx
    }

    /**
     * Every input that changes where page breaks fall is part of this key, joined with "|"; the
     * text enters through its length and hashCode.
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
     * Each method here that reads the table calls this first, so pages measured under an old
     * layout are never returned.
     */
    internal fun resetLinearPageTableIfNeeded() {
        val nextKey = currentLinearPageTableKey()
        if (nextKey != linearPageTableKey) {
            linearPageTable.clear()
            linearPageTableKey = nextKey
            currentLinearPageIndex = -1
            knownLinearPageCount = 0
            isLinearPageTableComplete = false
        }
    }

    /**
     * Complete once the last page reaches the end of the text. Example: 1000 chars and a last page
     * ending at 1000 make totalLinearPageCount equal to the table size.
     */
    private fun refreshLinearPageTableStats() {
        knownLinearPageCount = linearPageTable.size
        val lastPage = linearPageTable.lastOrNull()
        isLinearPageTableComplete =
            lastPage != null && cleanedText.isNotEmpty() && lastPage.endOffset >= cleanedText.length
    }

    /**
     * Keeps the table a gap-free run of pages from offset 0: a page is added only as the first
     * page at offset 0 or when it starts exactly where the last one ends. Any other page changes
     * nothing, e.g. with the table ending at 1200 a page starting at 1500 is ignored.
     */
    internal fun rememberLinearPage(page: PageInfo) {
        if (page.text.isEmpty()) return
        resetLinearPageTableIfNeeded()
        val lastPage = linearPageTable.lastOrNull()
        when {
            lastPage == null && page.startOffset == 0 -> linearPageTable.add(page)
            lastPage != null && page.startOffset == lastPage.endOffset -> linearPageTable.add(page)
            linearPageTable.any { it.startOffset == page.startOffset && it.endOffset == page.endOffset } -> Unit
        }
        refreshLinearPageTableStats()
    }

    /**
     * The current page's number is its index in the table, found by matching both start and end; a
     * page outside the measured prefix, or measured differently, gives -1 and so page number 0.
     */
    private fun updateCurrentLinearPageStats(page: PageInfo?) {
        currentLinearPageIndex = if (page == null || page.text.isEmpty()) {
            -1
        } else {
            resetLinearPageTableIfNeeded()
            linearPageTable.indexOfFirst {
                it.startOffset == page.startOffset && it.endOffset == page.endOffset
            }
        }
        refreshLinearPageTableStats()
    }

    /**
     * Returns the table page that starts at startOffset, measuring forward from the table's end
     * when needed. It returns null when that offset is not a page boundary of the linear layout or
     * when measuring stops making progress.
     */
    internal fun getLinearPageAtStart(startOffset: Int, textMeasurer: TextMeasurer): PageInfo? {
        if (startOffset < 0 || cachedWidthPx <= 0 || cachedHeightPx <= 0 || cleanedText.isBlank()) return null
        resetLinearPageTableIfNeeded()

        linearPageTable.firstOrNull { it.startOffset == startOffset }?.let { return it }
        var cursor = linearPageTable.lastOrNull()?.endOffset ?: 0
        // The target lies inside the measured part but no page starts there, so it is not a
        // boundary of the linear layout.
        if (cursor > startOffset) return null

        // Example: pages [0,400) and [400,790) are known. Asking for 790 measures one page and
        // returns it; asking for 1000 measures [790,1180), which passes 1000, and returns null.
        while (cursor <= startOffset && cursor < cleanedText.length) {
            val page = measureSinglePage(
                cleanedText, config, textMeasurer, cachedWidthPx,
                effectiveHeight(cursor), cursor, dpStatsMap, screenDensity
            )
            // An empty page or one that does not advance ends the search, which also keeps the
            // loop from running forever.
            if (page.text.isEmpty() || page.endOffset <= cursor) return null
            rememberLinearPage(page)
            if (page.startOffset == startOffset) return page
            if (page.endOffset > startOffset) return null
            cursor = page.endOffset
        }
        return null
    }

    /**
     * Counterpart for backward paging: finds the table page ending exactly at endOffset, so a
     * previous page matches the forward layout instead of being estimated; it returns null on the
     * same conditions.
     */
    internal fun getLinearPageEndingAt(endOffset: Int, textMeasurer: TextMeasurer): PageInfo? {
        if (endOffset <= 0 || cachedWidthPx <= 0 || cachedHeightPx <= 0 || cleanedText.isBlank()) return null
        resetLinearPageTableIfNeeded()

        linearPageTable.firstOrNull { it.endOffset == endOffset }?.let { return it }
        var cursor = linearPageTable.lastOrNull()?.endOffset ?: 0
        // The requested end falls inside the measured part without matching any page end.
        if (cursor > endOffset) return null

        while (cursor < endOffset && cursor < cleanedText.length) {
            val page = measureSinglePage(
                cleanedText, config, textMeasurer, cachedWidthPx,
                effectiveHeight(cursor), cursor, dpStatsMap, screenDensity
            )
            if (page.text.isEmpty() || page.endOffset <= cursor) return null
            rememberLinearPage(page)
            if (page.endOffset == endOffset) return page
            if (page.endOffset > endOffset) return null
            cursor = page.endOffset
        }
        return null
    }

    /**
     * 获取指定页内容。缓存未命中且文本已就绪时实时分页计算。
     * 预计算仅预热 ±2 页的页面缓存，远页仍按需计算。
     */
    fun getPageContent(pagerIndex: Int): PageInfo? {
        // 1. 缓存命中（最常见路径，无锁同步）
        pageCache[pagerIndex]?.let { return it }
        // 2. 缓存未命中，尝试实时分页计算
        val measurer = cachedTextMeasurer ?: return null
        // No text or no size yet means nothing can be measured, so the pager gets null.
        if (cleanedText.isBlank() || cachedWidthPx <= 0 || cachedHeightPx <= 0) return null
        // computePage can return an empty page at the end of the text; empty pages are neither
        // cached nor returned.
        val info = computePage(pagerIndex, measurer) ?: return null
        if (info.text.isNotEmpty()) {
            pageCache[pagerIndex] = info
            updateAvgCharsPerPage(info)
        }
        // Callers treat null as the edge of the chapter: page turns do not move and a boundary
        // hint is shown.
        return if (info.text.isNotEmpty()) info else null
    }

    /**
     * 实时计算指定页码的页面内容。用于 getPageContent 缓存未命中时的实时分页。
     *
     * 算法：从前后 5 页内最近的已缓存页逐页递推；找不到已缓存页时返回 null。
     */
    private fun computePage(pagerIndex: Int, textMeasurer: TextMeasurer): PageInfo? {
        // 向后递推：从左侧最近的已缓存页逐页向右计算
        val refPageIdx = ((pagerIndex - 1) downTo (pagerIndex - 5).coerceAtLeast(0))
            .firstOrNull { pageCache.containsKey(it) }
        // A cached page on the left, up to five indices back, is preferred; the search range is
        // cut at pager index 0. Example: asking for HALF_MAX+3 with HALF_MAX+1 cached computes +2
        // and then +3.
        if (refPageIdx != null) {
            var knownInfo = pageCache[refPageIdx]!!
            for (i in (refPageIdx + 1)..pagerIndex) {
                // Pages already cached on the way are reused as new starting points instead of
                // being measured again.
                if (pageCache.containsKey(i)) { knownInfo = pageCache[i]!!; continue }
                val nextOffset = knownInfo.endOffset
                // Past the end of the text: an empty page marks the boundary and is not cached.
                if (nextOffset >= cleanedText.length) {
                    return PageInfo(text = "", startOffset = nextOffset, endOffset = nextOffset)
                }
                // A page from the linear table is preferred so page breaks match those from
                // initPagination; one page is measured directly only when the offset is not a
                // table boundary.
                val result = getLinearPageAtStart(nextOffset, textMeasurer) ?: measureSinglePage(
                    cleanedText, config, textMeasurer, cachedWidthPx,
                    effectiveHeight(nextOffset), nextOffset, dpStatsMap, screenDensity
                )
                if (result.text.isEmpty()) return result
                rememberLinearPage(result)
                knownInfo = result
                // Every page on the way is cached, so later requests for those indices are cache
                // hits.
                pageCache[i] = knownInfo
            }
            return pageCache[pagerIndex]
        }

        // 向前递推：从右侧最近的已缓存页逐页向左计算
        val refPageIdxFwd = ((pagerIndex + 1)..(pagerIndex + 5))
            .firstOrNull { pageCache.containsKey(it) } ?: return null
        // Without a left neighbour, the nearest cached page up to five indices to the right is
        // used, stepping back one page at a time.
        var knownInfo = pageCache[refPageIdxFwd]!!
        for (i in (refPageIdxFwd - 1) downTo pagerIndex) {
            if (pageCache.containsKey(i)) { knownInfo = pageCache[i]!!; continue }
            // The exact previous page from the table is preferred; otherwise measurePreviousPage
            // works back from the known start using the running average page length, and a null
            // from it yields an empty page.
            val result = getLinearPageEndingAt(knownInfo.startOffset, textMeasurer) ?: measurePreviousPage(
                cleanedText, config, textMeasurer, cachedWidthPx,
                effectiveHeight(knownInfo.startOffset), knownInfo.startOffset,
                avgCharsPerPage, dpStatsMap, screenDensity
            ) ?: return PageInfo("", 0, 0, false)
            // A page measured backwards enters the linear table only if it happens to continue the
            // table without a gap.
            rememberLinearPage(result)
            knownInfo = result
            pageCache[i] = knownInfo
        }
        return pageCache[pagerIndex]
    }

    /**
     * The pager calls this after a swipe. The index is stored even if that page is not cached; the
     * offset and progress change only for a cached page with text.
     */
    fun onPageChanged(pagerIndex: Int) {
        currentPage = pagerIndex
        val info = pageCache[pagerIndex]
        if (info != null && info.text.isNotEmpty()) {
            currentCharOffset = info.startOffset
            updateProgress()
        }
        // 触发后台预计算 ±2 页
        val measurer = cachedTextMeasurer ?: return
        startPrecompute(pagerIndex, measurer)
    }

    /** 后台协程：预计算当前页 ±PRECOMPUTE_RANGE 页内容，供快速翻页使用。
     *  从中心页先向后、再向前逐页链式计算。 */
    internal fun startPrecompute(centerPage: Int, textMeasurer: TextMeasurer) {
        // Only one precompute runs at a time; the captured generation makes the job stop as soon
        // as initPagination starts a new pagination.
        precomputeJob?.cancel()
        val generation = paginationGeneration
        // Runs on the main thread, where the measurer is used; the yield after each page lets
        // frames run between measurements.
        precomputeJob = viewModelScope.launch(Dispatchers.Main) {
            // Forward first: with centerPage HALF_MAX it fills HALF_MAX+1 from the end of
            // HALF_MAX, then HALF_MAX+2 from that page.
            for (pageIdx in (centerPage + 1)..(centerPage + PRECOMPUTE_RANGE)) {
                if (generation != paginationGeneration) return@launch
                if (pageCache.containsKey(pageIdx)) continue
                // A gap means nothing to continue from, so the forward pass stops.
                val prev = pageCache[pageIdx - 1] ?: break
                // The previous page already reaches the end of the text; there is no page after
                // it.
                if (prev.endOffset >= cleanedText.length) break
                val info = getLinearPageAtStart(prev.endOffset, textMeasurer) ?: measureSinglePage(
                    cleanedText, config, textMeasurer, cachedWidthPx,
                    effectiveHeight(prev.endOffset), prev.endOffset, dpStatsMap, screenDensity
                )
                if (info.text.isEmpty()) break
                rememberLinearPage(info)
                updateAvgCharsPerPage(info)
                pageCache[pageIdx] = info
                yield()
            }
            // Backward pass, using the table page ending at the next page's start when one exists,
            // otherwise an estimated previous page.
            for (pageIdx in (centerPage - 1) downTo (centerPage - PRECOMPUTE_RANGE)) {
                if (generation != paginationGeneration) return@launch
                if (pageCache.containsKey(pageIdx)) continue
                val next = pageCache[pageIdx + 1] ?: break
                // The next page already starts at the beginning of the text; there is no page
                // before it.
                if (next.startOffset <= 0) break
                val info = getLinearPageEndingAt(next.startOffset, textMeasurer) ?: measurePreviousPage(
                    cleanedText, config, textMeasurer, cachedWidthPx,
                    effectiveHeight(next.startOffset), next.startOffset,
                    avgCharsPerPage, dpStatsMap, screenDensity
                ) ?: break
                if (info.text.isEmpty()) break
                rememberLinearPage(info)
                updateAvgCharsPerPage(info)
                pageCache[pageIdx] = info
                yield()
            }
            // Redraws the pager only if no newer pagination started meanwhile.
            if (generation == paginationGeneration) pageContentVersion++
        }
    }

    /** 根据实际页面文字长度更新 avgCharsPerPage（指数移动平均，权重 0.3）。 */
    internal fun updateAvgCharsPerPage(info: PageInfo) {
        // Example: average 400 and a page of 600 chars give 400 × 0.7 + 600 × 0.3 = 460; the
        // result is truncated and kept between 100 and 2000.
        val pageLen = info.endOffset - info.startOffset
        if (pageLen > 0) {
            val alpha = 0.3
            avgCharsPerPage = ((avgCharsPerPage * (1 - alpha)) + (pageLen * alpha)).toInt()
                .coerceIn(100, 2000)
        }
    }

    /**
     * Also refreshes the current linear page index and table counters, so the page number follows
     * every change of currentPage made through this method.
     */
    internal fun updateProgress() {
        // 优先用当前页的 endOffset（页面真实终点），回退用 currentCharOffset
        val page = pageCache[currentPage]
        // A missing or empty current page sets the linear index to -1.
        updateCurrentLinearPageStats(page)
        val pageEnd = page?.endOffset
        // The page end is used so the last page reads 100%. Example: 1000 chars and a page
        // [800,1000) give 100, while the start offset alone would give 80.
        val effectiveOffset = if (pageEnd != null && pageEnd > currentCharOffset) pageEnd else currentCharOffset
        readingProgress = if (cleanedText.isNotEmpty()) {
            (effectiveOffset.toFloat() / cleanedText.length.toFloat() * 100f).coerceIn(0f, 100f)
        } else 0f
    }

    /** 滚动模式下更新进度 */
    fun updateScrollProgress(percent: Float) {
        // Scroll mode reports a percent directly; nothing in the paging state changes.
        readingProgress = percent.coerceIn(0f, 100f)
    }

    fun rePaginate(textMeasurer: TextMeasurer, containerWidthPx: Int, containerHeightPx: Int) {
        // Pagination is rebuilt from the article content, not from the stored cleanedText.
        val fullText = articleData?.articleContent?.let { cleanText(it) } ?: return
        // The current reading offset is kept; a saved offset from an earlier restore does not
        // take priority over currentCharOffset here.
        initPagination(fullText, textMeasurer, containerWidthPx, containerHeightPx, currentCharOffset, preferRestoredPosition = false)
    }

    /**
     * Moves the state without animation; the next page may be measured synchronously here when it
     * is not cached.
     */
    fun nextPage() {
        // 必须先确保下一页可用。如果不可用，不递增 currentPage。
        val nextPage = currentPage + 1
        // A null or empty page leaves currentPage unchanged, so the index never runs past the end
        // of the chapter.
        val target = getPageContent(nextPage)
        if (target != null && target.text.isNotEmpty()) {
            currentPage = nextPage
            currentCharOffset = target.startOffset
            updateProgress()
        }
    }

    /**
     * Like nextPage, but backwards; a missing previous page leaves all state as it is.
     */
    fun prevPage() {
        // 同 nextPage 的防护逻辑。
        val prevPage = currentPage - 1
        val target = getPageContent(prevPage)
        if (target != null && target.text.isNotEmpty()) {
            currentPage = prevPage
            currentCharOffset = target.startOffset
            updateProgress()
        }
    }

    /**
     * 跳转到指定页。
     * 已缓存的页直接使用，未命中时通过 getPageContent 实时分页计算。
     */
    fun goToPage(pagerIndex: Int) {
        // Works only within five indices of a cached page, since getPageContent steps from a
        // cached neighbour; farther targets return null and nothing moves.
        val target = getPageContent(pagerIndex)
        if (target != null && target.text.isNotEmpty()) {
            currentPage = pagerIndex
            currentCharOffset = target.startOffset
            updateProgress()
        }
    }

    /**
     * 请求 UI 层执行"下一页"翻页动画。
     * 下一页不可用时发射边界提示。
     */
    fun goToNextPage() {
        // Only checks that the next page exists; the pager runs the animation and then reports the
        // new index through onPageChanged.
        val nextPage = currentPage + 1
        val target = getPageContent(nextPage)
        if (target != null && target.text.isNotEmpty()) {
            // 下一页可用：请求翻页动画
            _pageNavRequest.tryEmit(1)
        } else {
            // 已到末页：通知 UI
            showBoundaryHint(isFirst = false)
        }
    }
    /**
     * The backward counterpart: -1 requests the animation, and a missing page gives the
     * start-of-chapter hint.
     */
    fun goToPreviousPage() {
        val prevPage = currentPage - 1
        val target = getPageContent(prevPage)
        if (target != null && target.text.isNotEmpty()) {
            _pageNavRequest.tryEmit(-1)
        } else {
            showBoundaryHint(isFirst = true)
        }
    }

    // ── 滚动模式方法 ────────────────────────────────
    /** 向上滚动一段 */
    fun scrollUp() {
        // Scroll mode only signals the direction; the list does the scrolling.
        _scrollNavRequest.tryEmit(-1)
    }

    /** 向下滚动一段 */
    fun scrollDown() {
        _scrollNavRequest.tryEmit(1)
    }

    /** 到达章节边界：发射边界提示 */
    fun showBoundaryHint(isFirst: Boolean) {
        // tryEmit drops the hint when the one-slot buffer is already full.
        _boundaryHint.tryEmit(isFirst)
    }

    /** 当前阅读位置的 charOffset */
    val readingCharOffset: Int
        get() = currentCharOffset

    /**
     * 字体切换结束时调用（由 UI 层监听 config.fontId 变化触发）。
     * 通知 FontUsageTracker 上报使用深度。
     */
    fun onFontChanged(newFontId: String) {
        // Only forwards the new font id; any repagination for the new font happens through the
        // layout key on the next pagination.
        fontUsageTracker.onFontChanged(newFontId)
    }

    /**
     * 从进度滑块跳转到指定百分比位置。
     * 滚动模式：发射跳转请求，由 UI 层完成滚动。
     * 翻页模式：从百分比计算目标 charOffset 后重新分页。
     */
    fun seekToProgress(percent: Float) {
        // ── 滚动模式：发射百分比到 LazyColumn 的 LaunchedEffect 处理平滑滚动 ──
        if (config.readingMode == ReadingMode.SCROLL) {
            // Scroll mode: the bar jumps to the clamped value at once and the list scrolls
            // afterwards.
            val clamped = percent.coerceIn(0f, 100f)
            readingProgress = clamped
            isSeekingProgress = true
            // Kept in state as well as emitted, because a SharedFlow without replay loses the
            // value if the list is not collecting at that moment.
            pendingScrollSeekPercent = clamped
            _scrollSeekRequest.tryEmit(clamped)
            // isSeekingProgress 由 LazyColumn 滚动完成后 finishScrollSeek 重置，此处不重置
            return
        }

        // ── 非滚动模式：按页跳转 ──
        if (cleanedText.isBlank()) return
        // Paged mode needs text; a blank text ignores the seek.
        val clampedPercent = percent.coerceIn(0f, 100f)
        // Example: 1000 chars at 37.5% give offset 375; 100% gives 1000, clamped to 999.
        val targetOffset = (clampedPercent / 100f * cleanedText.length).toInt()
            .coerceIn(0, cleanedText.length - 1)
        val fullText = articleData?.articleContent?.let { cleanText(it) } ?: return
        // Without a measurer from an earlier pagination the seek is ignored and isSeekingProgress
        // stays unchanged.
        val measurer = cachedTextMeasurer ?: return
        // 设置拖拽状态，同时更新进度显示
        isSeekingProgress = true
        // The bar shows the chosen percent during the seek, before the new page has been measured.
        readingProgress = clampedPercent
        // 延迟一帧再分页，让 isSeekingProgress 状态变化先生效
        viewModelScope.launch {
            yield()
            delay(16) // 约一帧时间
            // The slider target must win over a restored offset, hence preferRestoredPosition =
            // false; initPagination then clears isSeekingProgress.
            initPagination(fullText, measurer, cachedWidthPx, cachedHeightPx, targetOffset, preferRestoredPosition = false)
        }
    }

    /** 滚动模式 LazyColumn 收到滚动跳转请求后消费状态，避免重复处理 */
    fun consumePendingScrollSeekPercent() {
        // Called by the list once it has taken the pending seek, so a recomposition does not start
        // it again.
        pendingScrollSeekPercent = null
    }

    /** LazyColumn 平滑滚动完成后更新进度并重置拖拽状态 */
    fun finishScrollSeek(progress: Float) {
        // The list reports where the scroll really ended, which may differ from the requested
        // percent.
        readingProgress = progress.coerceIn(0f, 100f)
        pendingScrollSeekPercent = null
        isSeekingProgress = false
    }

    /** 判断 targetOffset 所在页的起点。
     *  优先从线性页表取页起点；缺口则从页表末尾逐页测量补全。
     */
    private fun resolveSeekTargetPageStart(targetOffset: Int, textMeasurer: TextMeasurer): Int {
        // An offset of 0 or no size yet always means the first page.
        if (targetOffset <= 0 || cachedWidthPx <= 0 || cachedHeightPx <= 0) return 0
        resetLinearPageTableIfNeeded()
        // The first table page whose end lies beyond the target, or the page that ends the text,
        // holds the target. Example: pages [0,400) and [400,790) with target 500 give 400.
        linearPageTable.firstOrNull {
            targetOffset < it.endOffset || it.endOffset >= cleanedText.length
        }?.let { return it.startOffset.coerceIn(0, cleanedText.length - 1) }
        // The target lies beyond the table, so pages are measured from the table's end, and each
        // one is added to the table.
        var cursor = linearPageTable.lastOrNull()?.endOffset ?: 0
        while (cursor < cleanedText.length) {
            val page = measureSinglePage(
                cleanedText, config, textMeasurer, cachedWidthPx,
                effectiveHeight(cursor), cursor, dpStatsMap, screenDensity
            )
            // Measurement stopped making progress; the raw offset below is used instead of a page
            // start.
            if (page.text.isEmpty() || page.endOffset <= cursor) break
            rememberLinearPage(page)
            if (targetOffset < page.endOffset || page.endOffset >= cleanedText.length) {
                return page.startOffset.coerceIn(0, cleanedText.length - 1)
            }
            cursor = page.endOffset
        }
        // The raw offset is not a page boundary, so initPagination measures its anchor page from
        // there instead of taking it from the table.
        return targetOffset.coerceIn(0, cleanedText.length - 1)
    }

    /**
     * resolveSeekTargetPageStart 的挂起版本：每 4 页 yield 一次，避免长时间阻塞 UI 线程。
     */
    internal suspend fun resolveSeekTargetPageStartYielding(targetOffset: Int, textMeasurer: TextMeasurer): Int {
        // Same steps as resolveSeekTargetPageStart, but it can suspend, which is why
        // initPagination uses it inside its coroutine.
        if (targetOffset <= 0 || cachedWidthPx <= 0 || cachedHeightPx <= 0) return 0
        resetLinearPageTableIfNeeded()
        linearPageTable.firstOrNull {
            targetOffset < it.endOffset || it.endOffset >= cleanedText.length
        }?.let { return it.startOffset.coerceIn(0, cleanedText.length - 1) }
        var cursor = linearPageTable.lastOrNull()?.endOffset ?: 0
        var steps = 0
        while (cursor < cleanedText.length) {
            // Yields after pages 4, 8, 12 and so on, so a seek far into a long text gives up the
            // main thread regularly.
            if (steps > 0 && steps % 4 == 0) yield()
            val page = measureSinglePage(
                cleanedText, config, textMeasurer, cachedWidthPx,
                effectiveHeight(cursor), cursor, dpStatsMap, screenDensity
            )
            if (page.text.isEmpty() || page.endOffset <= cursor) break
            rememberLinearPage(page)
            if (targetOffset < page.endOffset || page.endOffset >= cleanedText.length) {
                return page.startOffset.coerceIn(0, cleanedText.length - 1)
            }
            cursor = page.endOffset
            steps++
        }
        return targetOffset.coerceIn(0, cleanedText.length - 1)
    }

    /**
     * TTS 播放时跳转到指定段落 DP 位置。
     * 仅翻页模式；滚动模式 LazyColumn 已自动处理。
     */
    fun jumpToParagraphDPIndex(dpIndex: Int) {
        // Scroll mode handles paragraph jumps in the list itself, so nothing is done here.
        if (config.readingMode == ReadingMode.SCROLL) return
        if (cleanedText.isBlank()) return
        val fullText = articleData?.articleContent?.let { cleanText(it) } ?: return
        val measurer = cachedTextMeasurer ?: return
        // No measured layout yet means no page can be found for the paragraph.
        if (cachedWidthPx <= 0 || cachedHeightPx <= 0) return

        // 将段落 dp_index 换算为近似字符偏移
        val offset = paragraphDpIndexToCharOffset(cleanedText, dpIndex)

        // ── 当前页已覆盖目标段落？零成本跳过 ──
        val currentPageInfo = getPageContent(currentPage)
        // Ends early when the target offset is inside the page already shown, so speech does not
        // cause a repagination per paragraph.
        if (currentPageInfo != null && offset >= currentPageInfo.startOffset &&
            offset < currentPageInfo.endOffset) return

        // ── 精确页起点判定 ──
        // 逐页递推到包含目标偏移的页面起点。仅在当前页未覆盖时执行。
        val precomputedPageStart = resolveSeekTargetPageStart(offset, measurer)

        // The resolve call above runs synchronously on the caller's thread and can measure many
        // pages for a distant paragraph.
        if (currentPageInfo == null || precomputedPageStart != currentPageInfo.startOffset) {
            SecurityManager.devLog("TTS jumpToParagraphDPIndex dpIndex=$dpIndex offset=$offset pageStart=$precomputedPageStart")
            // The resolved page start is passed as the target; initPagination finds it again in
            // the table without measuring more.
            initPagination(fullText, measurer, cachedWidthPx, cachedHeightPx, precomputedPageStart, preferRestoredPosition = false)
            return
        }
    }

    /**
     * The position is saved before the trackers stop, and the font tracker's leave is called
     * first, so the final records are made while the state is still intact.
     */
    override fun onCleared() {
        super.onCleared()
        // ── 功能跟踪：全部停止（自动发射最后一条事件）────────
        fontUsageTracker.onLeave()
        savePosition()
        sessionTracker.stop()
        progressReporter.stop()
    }
}
