/*
 * Stand-in server: the reader endpoints (chapters, ratings, comments, paragraph comments, fonts, reading backgrounds, reports).
 */
package standin.server

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** One chapter comment or paragraph comment (dpIdx set). */
class ReaderComment(
    val id: Int,
    val articleId: Int,
    val dpIdx: Int?,
    val uid: String,
    val parentId: Int?,
    val content: String,
    val createtime: String,
    val likes: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap()),
    var deleted: Boolean = false
)

/** A font the stand-in offers: its file is served at /fonts/[fileName]. */
class StandInFont(val id: String, val name: String, val sortOrder: Int, val fileName: String, val bytes: ByteArray)

/** A user's uploaded reading background; config holds colorMode, blur and opacity. */
class ReadingBg(
    val id: Int, val uid: String, var name: String, val bytes: ByteArray,
    var isCurrent: Boolean = false, var config: Map<String, Any?> = mapOf("colorMode" to "black", "blur" to "none", "opacity" to 1.0)
)

class ReaderState {
    private val nextId = AtomicInteger(1)
    val comments = CopyOnWriteArrayList<ReaderComment>()
    val reports = CopyOnWriteArrayList<Triple<String, Int, Int>>()
    /** articleId -> uid -> score */
    val ratings = ConcurrentHashMap<Int, ConcurrentHashMap<String, Double>>()
    /** uid -> seconds read */
    val readingSeconds = ConcurrentHashMap<String, Int>()
    /** (uid, articleId, read_progress) of each reading-time report, in order */
    val readProgress = CopyOnWriteArrayList<Triple<String, Int, Int>>()
    /** uid -> font ids reported */
    val fontUsage = ConcurrentHashMap<String, MutableList<String>>()
    /** While set, get_next_article.php answers only once it is counted down (a test acts before the neighbours are known). */
    @Volatile var nextArticleGate: CountDownLatch? = null
    /** bookId -> chapters the book's source has published that refresh_chapters has not pulled yet */
    val sourceChapters = ConcurrentHashMap<Int, MutableList<Chapter>>()
    /** The fonts get_font_list.php offers (files served under /fonts/). */
    val fonts = CopyOnWriteArrayList<StandInFont>()
    /** Each user's reading backgrounds (images served under /reading_bg/). */
    val backgrounds = CopyOnWriteArrayList<ReadingBg>()
    /** uid -> version of that user's background list, raised by every change */
    val bgVersions = ConcurrentHashMap<String, Int>()

    fun newId() = nextId.getAndIncrement()

    /** A chapter the book's source publishes; it reaches the catalogue on the next refresh_chapters. */
    fun publishAtSource(bookId: Int, chapter: Chapter) {
        sourceChapters.getOrPut(bookId) { CopyOnWriteArrayList() }.add(chapter)
    }
}

private val readerStates = Collections.synchronizedMap(WeakHashMap<StandInServer, ReaderState>())

/** The reader state of this server. */
val StandInServer.reader: ReaderState get() = readerStates.getOrPut(this) { ReaderState() }

private fun now(): String = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ROOT).format(java.util.Date())

internal fun StandInServer.installReaderApi() {
    val state = reader

    // ── chapters ──
    handle("get_article.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        if (user.level < 2) return@handle StandInServer.fail(2, "暂无看书权限，请前往个人中心领取")
        val articleId = params.int("article_id")
        val book = catalogue.bookOfChapter(articleId) ?: return@handle StandInServer.fail(2, "章节不存在")
        val chapter = catalogue.chapter(articleId)!!
        val scores = state.ratings[chapter.id]
        val dpStats = state.comments.filter { it.articleId == chapter.id && it.dpIdx != null && !it.deleted && it.parentId == null }
            .groupingBy { it.dpIdx!! }.eachCount()
            .map { (idx, n) -> mapOf("dp_idx" to idx, "count" to n) }
        StandInServer.ok(mapOf(
            "article_id" to chapter.id,
            "article_title" to chapter.title,
            "article_abstract" to "",
            "article_content" to chapter.content,
            "author_name" to book.author,
            "author_avatar" to "",
            "is_in_bookshelf" to if (bookshelf.isInBookshelf(user, book.id)) 1 else 0,
            "read_progress" to (bookshelf.of(user) { s -> s.progress[book.id]?.takeIf { it.first == chapter.id }?.second } ?: 0),
            "user_score" to scores?.get(user.uid),
            "article_rating" to scores?.takeIf { it.isNotEmpty() }?.let {
                mapOf("score" to it.values.average(), "score_num" to it.size, "intro" to "${it.size}人评分")
            },
            "dp_stats" to dpStats,
            "book_cover" to book.cover
        ))
    }
    handle("get_book_by_article.php") { params, _ ->
        val book = catalogue.bookOfChapter(params.int("article_id")) ?: return@handle StandInServer.fail(2, "章节不存在")
        StandInServer.ok(mapOf(
            "book_id" to book.id,
            "chapters" to book.chapters.mapIndexed { i, c -> mapOf("article_id" to c.id, "article_title" to c.title, "article_sort" to i + 1) },
            "bookinfo" to mapOf("book_title" to book.title, "book_cover" to book.cover, "author_name" to book.author),
            "article_count" to book.chapters.size
        ))
    }
    handle("get_next_article.php") { params, _ ->
        state.nextArticleGate?.await(30, TimeUnit.SECONDS)
        val articleId = params.int("article_id")
        val book = catalogue.bookOfChapter(articleId) ?: return@handle StandInServer.fail(2, "章节不存在")
        val i = book.chapters.indexOfFirst { it.id == articleId }
        val prev = book.chapters.getOrNull(i - 1)
        val next = book.chapters.getOrNull(i + 1)
        StandInServer.ok(mapOf(
            "has_next" to (next != null),
            "has_prev" to (prev != null),
            "article_id" to (next?.id ?: 0),
            "article_title" to (next?.title ?: ""),
            "prev_article_id" to (prev?.id ?: 0),
            "prev_article_title" to (prev?.title ?: "")
        ))
    }
    handle("refresh_chapters.php") { params, _ ->
        userOf(params) ?: return@handle loginExpired()
        val book = catalogue.book(params.int("book_id")) ?: return@handle StandInServer.fail(2, "书籍不存在")
        val pending = state.sourceChapters.remove(book.id).orEmpty()
        book.chapters.addAll(pending)
        StandInServer.ok(mapOf("added_chapter_count" to pending.size))
    }

    // ── rating ──
    handle("submit_rating.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        val articleId = params.int("article_id") ?: 0
        catalogue.chapter(articleId) ?: return@handle StandInServer.fail(2, "章节不存在")
        val score = (params["score"] as? Number)?.toDouble() ?: return@handle StandInServer.fail(2, "评分无效")
        if (score <= 0 || score > 5) return@handle StandInServer.fail(2, "评分无效")
        state.ratings.getOrPut(articleId) { ConcurrentHashMap() }[user.uid] = score
        StandInServer.ok(mapOf("score" to score), "评分成功")
    }

    // ── reports ──
    handle("report_reading_session.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        val seconds = (params.int("duration") ?: 0).coerceIn(1, 60)
        state.readingSeconds.merge(user.uid, seconds, Int::plus)
        state.readProgress.add(Triple(user.uid, params.int("article_id") ?: 0, params.int("read_progress") ?: 0))
        StandInServer.ok()
    }
    handle("report_font_usage.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        state.fontUsage.getOrPut(user.uid) { CopyOnWriteArrayList() }.add(params.str("font_id") ?: "")
        StandInServer.ok()
    }

    // ── chapter comments ──
    fun commentJson(c: ReaderComment, caller: User?, idKey: String): Map<String, Any?> {
        val author = users.byUid(c.uid)
        return mapOf(
            idKey to c.id,
            "article_id" to c.articleId,
            "dp_idx" to c.dpIdx,
            "uid" to c.uid,
            "parent_id" to c.parentId,
            "content" to c.content,
            "status" to 1,
            "reason" to "",
            "createtime" to c.createtime,
            "likes" to c.likes.size,
            "replys" to state.comments.count { it.parentId == c.id && !it.deleted },
            "nickname" to (author?.nickname ?: ""),
            "avatar" to (author?.avatar ?: ""),
            "local" to "",
            "badge" to null,
            "is_liked" to (caller != null && caller.uid in c.likes),
            "is_own" to (caller != null && caller.uid == c.uid)
        )
    }
    fun page(list: List<ReaderComment>, params: Map<String, Any?>, defaultSize: Int): Triple<List<ReaderComment>, Int, Int> {
        val size = (params.int("page_size") ?: defaultSize).coerceIn(1, 100)
        val p = (params.int("page") ?: 1).coerceAtLeast(1)
        return Triple(list.drop((p - 1) * size).take(size), p, size)
    }
    fun sorted(list: List<ReaderComment>, sortType: Int?): List<ReaderComment> = when (sortType) {
        1 -> list.sortedByDescending { it.id }
        2 -> list.sortedWith(compareByDescending<ReaderComment> { it.likes.size }.thenByDescending { it.id })
        else -> list.sortedWith(compareByDescending<ReaderComment> { it.likes.size + state.comments.count { r -> r.parentId == it.id && !r.deleted } }.thenByDescending { it.id })
    }
    fun roots(articleId: Int?, dpIdx: Int?) = state.comments.filter { it.articleId == articleId && it.dpIdx == dpIdx && it.parentId == null && !it.deleted }
    fun replies(parentId: Int?) = state.comments.filter { it.parentId == parentId && !it.deleted }.sortedBy { it.id }
    fun pageData(all: List<ReaderComment>, params: Map<String, Any?>, size: Int, listKey: String, idKey: String, extra: Map<String, Any?>): Map<String, Any?> {
        val caller = userOf(params)
        val (items, p, s) = page(all, params, size)
        return StandInServer.ok(mapOf(
            "total" to all.size, "page" to p, "page_size" to s,
            "total_pages" to (all.size + s - 1) / s,
            listKey to items.map { commentJson(it, caller, idKey) }
        ) + extra)
    }
    fun submit(params: Map<String, Any?>, dpIdx: Int?, idKey: String): Map<String, Any?> {
        val user = userOf(params) ?: return loginExpired()
        val articleId = params.int("article_id") ?: 0
        catalogue.chapter(articleId) ?: return StandInServer.fail(2, "章节不存在")
        val content = params.str("content")?.trim().orEmpty()
        if (content.isEmpty()) return StandInServer.fail(2, "内容不能为空")
        val parentId = params.int("parent_id")?.takeIf { it > 0 }
        if (parentId != null && state.comments.none { it.id == parentId && !it.deleted }) return StandInServer.fail(2, "评论不存在")
        val c = ReaderComment(state.newId(), articleId, dpIdx, user.uid, parentId, content, now())
        state.comments.add(c)
        return StandInServer.ok(mapOf(idKey to c.id), "发表成功")
    }
    fun like(params: Map<String, Any?>, idKey: String): Map<String, Any?> {
        val user = userOf(params) ?: return loginExpired()
        val c = state.comments.firstOrNull { it.id == params.int(idKey) && !it.deleted } ?: return StandInServer.fail(2, "评论不存在")
        if (params.int("action") == 1) c.likes.add(user.uid) else c.likes.remove(user.uid)
        return StandInServer.ok(mapOf("likes" to c.likes.size, "is_liked" to (user.uid in c.likes)))
    }
    fun delete(params: Map<String, Any?>, idKey: String): Map<String, Any?> {
        val user = userOf(params) ?: return loginExpired()
        val c = state.comments.firstOrNull { it.id == params.int(idKey) && !it.deleted } ?: return StandInServer.fail(2, "评论不存在")
        if (c.uid != user.uid) return StandInServer.fail(2, "只能删除自己的评论")
        c.deleted = true
        state.comments.filter { it.parentId == c.id }.forEach { it.deleted = true }
        return StandInServer.ok(message = "删除成功")
    }

    handle("get_comments.php") { params, _ ->
        pageData(sorted(roots(params.int("article_id"), null), params.int("sort_type")), params, 20, "comments", "comment_id", emptyMap())
    }
    handle("get_comment_replies.php") { params, _ ->
        val parent = params.int("parent_comment_id")
        pageData(replies(parent), params, 50, "replies", "comment_id", mapOf("parent_comment_id" to parent))
    }
    handle("submit_comment.php") { params, _ -> submit(params, null, "comment_id") }
    handle("like_comment.php") { params, _ -> like(params, "comment_id") }
    handle("delete_comment.php") { params, _ -> delete(params, "comment_id") }
    handle("report_comment.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        val id = params.int("comment_id") ?: 0
        val type = params.int("report_type") ?: 0
        if (type !in 1..6) return@handle StandInServer.fail(2, "举报类型无效")
        if (state.comments.none { it.id == id }) return@handle StandInServer.fail(2, "评论不存在")
        state.reports.add(Triple(user.uid, id, type))
        StandInServer.ok(message = "举报成功")
    }

    // ── paragraph comments (dp) ──
    handle("get_dp.php") { params, _ ->
        val idx = params.int("dp_idx")
        pageData(sorted(roots(params.int("article_id"), idx), params.int("sort_type")), params, 20, "dps", "dp_id", mapOf("dp_idx" to idx))
    }
    handle("get_dp_replies.php") { params, _ ->
        val parent = params.int("parent_dp_id")
        val idx = state.comments.firstOrNull { it.id == parent }?.dpIdx
        pageData(replies(parent), params, 50, "replies", "dp_id", mapOf("parent_dp_id" to parent, "dp_idx" to idx))
    }
    handle("submit_dp.php") { params, _ ->
        val idx = params.int("dp_idx") ?: return@handle StandInServer.fail(2, "段落无效")
        submit(params, idx, "dp_id")
    }
    handle("like_dp.php") { params, _ -> like(params, "dp_id") }
    handle("delete_dp.php") { params, _ -> delete(params, "dp_id") }

    // ── fonts ──
    fun seedFont(): ByteArray = ReaderState::class.java.getResourceAsStream("seed-font.ttf")?.readBytes()
        ?: java.io.File("stubs/standin/server/seed-font.ttf").readBytes()
    if (state.fonts.isEmpty()) state.fonts.add(StandInFont("font_clock", "时钟体", 1, "font_clock.ttf", seedFont()))
    handleRaw("/fonts/") { exchange ->
        val font = state.fonts.firstOrNull { exchange.requestURI.path == "/fonts/${it.fileName}" }
        if (font == null) exchange.sendResponseHeaders(404, -1) else {
            exchange.responseHeaders.set("Content-Type", "font/ttf")
            exchange.sendResponseHeaders(200, font.bytes.size.toLong())
            exchange.responseBody.write(font.bytes)
        }
    }
    /** "unchanged" when the caller's cached version is the current one, else the whole list. */
    fun listAnswer(params: Map<String, Any?>, version: String, list: List<Map<String, Any?>>): Map<String, Any?> =
        if (params["has_cache"] == true && params.str("version") == version)
            StandInServer.ok(mapOf("is_changed" to false, "version" to version, "total" to list.size))
        else StandInServer.ok(mapOf("is_changed" to true, "version" to version, "total" to list.size, "list" to list))
    handle("get_font_list.php") { params, _ ->
        userOf(params) ?: return@handle loginExpired()
        val fonts = state.fonts.sortedBy { it.sortOrder }
        val version = StandInServer.sha256Hex(fonts.joinToString("|") { "${it.id},${it.name},${it.sortOrder},${it.bytes.size}" }).take(12)
        listAnswer(params, version, fonts.map {
            mapOf("font_id" to it.id, "font_name" to it.name, "download_url" to "${baseUrl}fonts/${it.fileName}",
                "sort_order" to it.sortOrder, "file_name" to it.fileName, "file_size" to it.bytes.size)
        })
    }

    // ── reading backgrounds ──
    handleRaw("/reading_bg/") { exchange ->
        val bg = state.backgrounds.firstOrNull { exchange.requestURI.path == "/reading_bg/${it.id}.jpg" }
        if (bg == null) exchange.sendResponseHeaders(404, -1) else {
            exchange.responseHeaders.set("Content-Type", "image/jpeg")
            exchange.sendResponseHeaders(200, bg.bytes.size.toLong())
            exchange.responseBody.write(bg.bytes)
        }
    }
    fun bgsOf(user: User) = state.backgrounds.filter { it.uid == user.uid }
    fun changed(user: User) { state.bgVersions.merge(user.uid, 1, Int::plus) }
    fun parseConfig(json: String?): Map<String, Any?>? = json?.let {
        runCatching { com.google.gson.Gson().fromJson<Map<String, Any?>>(it, object : com.google.gson.reflect.TypeToken<Map<String, Any?>>() {}.type) }.getOrNull()
    }
    handle("reading_bg_list.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        listAnswer(params, "v${state.bgVersions[user.uid] ?: 0}", bgsOf(user).mapIndexed { i, bg ->
            mapOf("bg_id" to bg.id, "img_id" to bg.id, "bg_name" to bg.name, "bg_url" to "${baseUrl}reading_bg/${bg.id}.jpg",
                "is_current" to if (bg.isCurrent) 1 else 0, "config" to bg.config, "sort" to i + 1)
        })
    }
    handle("reading_bg_upload.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        val image = params.str("image")?.substringAfter("base64,", "").orEmpty()
        val bytes = runCatching { java.util.Base64.getDecoder().decode(image) }.getOrNull()
        if (bytes == null || bytes.isEmpty()) return@handle StandInServer.fail(2, "图片无效")
        val bg = ReadingBg(state.newId(), user.uid, params.str("bg_name")?.takeIf { it.isNotBlank() } ?: "自定义背景", bytes)
        parseConfig(params.str("config"))?.let { bg.config = it }
        state.backgrounds.add(bg)
        changed(user)
        StandInServer.ok(mapOf("bg_id" to bg.id, "bg_url" to "${baseUrl}reading_bg/${bg.id}.jpg"), "上传成功")
    }
    handle("reading_bg_edit.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        val bg = bgsOf(user).firstOrNull { it.id == params.int("bg_id") } ?: return@handle StandInServer.fail(2, "背景不存在")
        params.str("bg_name")?.let { bg.name = it }
        when (params.int("is_current")) {
            1 -> bgsOf(user).forEach { it.isCurrent = it === bg }
            0 -> bg.isCurrent = false
        }
        parseConfig(params.str("config"))?.let { bg.config = it }
        changed(user)
        StandInServer.ok(message = "修改成功")
    }
    handle("reading_bg_delete.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        val bg = bgsOf(user).firstOrNull { it.id == params.int("bg_id") } ?: return@handle StandInServer.fail(2, "背景不存在")
        state.backgrounds.remove(bg)
        changed(user)
        StandInServer.ok(message = "删除成功")
    }
}
