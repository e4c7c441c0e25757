/*
 * Stand-in server: the book-circle endpoints (bbs_*.php: boards, posts, replies, growth, moderation).
 * Boards, channels, rules and the first posts come from bbs-seed.json beside this file; everything
 * else (posts, replies, likes, collects, history, reports, growth records) is kept here and every
 * answer is computed from that state. Tests reach it through `server.bbs`.
 */
package standin.server

import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicLong

class BbsBoard(val cateId: Int, val name: String, val iconUrl: String, val sortOrder: Int, var rules: String = "", val channels: List<BbsBoard> = emptyList()) {
    var rulesUpdateUid: String = ""
    var rulesUpdateTime: String = ""
}

class BbsAuthorSeed(val uid: String, val nickname: String, val avatar: String? = null)

class BbsPost(
    val postId: Long,
    var parentCateId: Int,
    var cateId: Int,
    var title: String,
    var content: List<Map<String, Any?>>,
    val authorUid: String,
    var coverUrl: String = "",
    var tags: List<String> = emptyList(),
    var readLevelMin: Int = 1,
    val createTime: String = BbsState.now(),
) {
    var updateTime: String = createTime
    var lastEditTime: String = ""
    var viewCount = 0
    var isTop = false
    var isEssence = false
    /** 1 normal, 2 deleted by the author, 3 hidden by a moderator. */
    var status = 1
    var statusReason = ""
    val likes: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())
    val collects: MutableMap<String, String> = Collections.synchronizedMap(LinkedHashMap())
    var books: List<Map<String, Any?>> = emptyList()

    val contentText: String get() = content.filter { it["type"] == "text" }.joinToString("\n") { it["text"]?.toString().orEmpty() }
}

class BbsReply(
    val replyId: Long,
    val postId: Long,
    val rootReplyId: Long,
    val parentId: Long,
    val replyToUid: String,
    val content: List<Map<String, Any?>>,
    val authorUid: String,
    val createTime: String = BbsState.now(),
) {
    var isTop = false
    var topTime = ""
    var status = 1
    val likes: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())
    val contentText: String get() = content.filter { it["type"] == "text" }.joinToString("\n") { it["text"]?.toString().orEmpty() }
}

class BbsReport(val reportId: Long, val targetType: Int, val targetId: Long, val reportType: Int, val reason: String, val reporterUid: String, val cateId: Int) {
    val createTime = BbsState.now()
    var status = 0
    var handleResult = ""
    var handleTime = ""
    var handlerUid = ""
}

class BbsAssetLog(val logId: Long, val uid: String, val assetType: String, val actionType: String, val before: Int, val delta: Int, val sourceType: String, val sourceId: Long, val remark: String) {
    val createTime = BbsState.now()
}

class BbsNotice(val noticeId: Long, val uid: String, val noticeType: String, val title: String, val content: String, val postId: Long, val replyId: Long, val fromUid: String) {
    val createTime = BbsState.now()
    var isRead = false
}

/** The whole book-circle state of one stand-in server. */
class BbsState(private val server: StandInServer) {
    val boards: List<BbsBoard>
    val seedAuthors: Map<String, BbsAuthorSeed>
    val posts = Collections.synchronizedList(mutableListOf<BbsPost>())
    val replies = Collections.synchronizedList(mutableListOf<BbsReply>())
    val reports = Collections.synchronizedList(mutableListOf<BbsReport>())
    val assetLogs = Collections.synchronizedList(mutableListOf<BbsAssetLog>())
    val notices = Collections.synchronizedList(mutableListOf<BbsNotice>())
    /** uid -> post id -> last view time (the browsing history). */
    val history = java.util.concurrent.ConcurrentHashMap<String, LinkedHashMap<Long, Pair<String, String>>>()
    /** parent cate id -> moderator uid -> role (1 版主, 2 副版主); cate 0 = global. */
    val moderators = java.util.concurrent.ConcurrentHashMap<Int, MutableMap<String, Int>>()
    val exp = java.util.concurrent.ConcurrentHashMap<String, Int>()
    private val ids = AtomicLong(1000)
    val version = "1"

    init {
        val text = BbsState::class.java.getResourceAsStream("bbs-seed.json")?.bufferedReader()?.readText()
            ?: java.io.File("stubs/standin/server/bbs-seed.json").readText()
        val seed = Gson().fromJson(text, Seed::class.java)
        fun board(b: SeedBoard): BbsBoard = BbsBoard(b.cateId, b.name, b.iconUrl.orEmpty(), b.sortOrder, b.rules.orEmpty(), b.channels.orEmpty().map { board(it) })
        boards = seed.boards.map { board(it) }
        seedAuthors = seed.authors.associateBy { it.uid }
        seed.posts.forEach { p ->
            posts += BbsPost(nextId(), p.parentCateId, p.cateId, p.title, listOf(mapOf("type" to "text", "text" to p.text)), p.authorUid, tags = p.tags, createTime = p.createTime)
        }
    }

    private class SeedPost(val parentCateId: Int, val cateId: Int, val title: String, val text: String, val authorUid: String, val tags: List<String>, val createTime: String)
    private class SeedBoard(val cateId: Int, val name: String, val iconUrl: String?, val sortOrder: Int, val rules: String?, val channels: List<SeedBoard>?)
    private class Seed(val boards: List<SeedBoard>, val authors: List<BbsAuthorSeed>, val posts: List<SeedPost>)

    fun nextId(): Long = ids.incrementAndGet()

    fun board(cateId: Int?): BbsBoard? = boards.firstOrNull { it.cateId == cateId }

    fun parentOf(cateId: Int): BbsBoard? = boards.firstOrNull { b -> b.cateId == cateId || b.channels.any { it.cateId == cateId } }

    fun post(postId: Long?): BbsPost? = posts.firstOrNull { it.postId == postId }

    fun reply(replyId: Long?): BbsReply? = replies.firstOrNull { it.replyId == replyId }

    /** A test's own call: makes [uid] a moderator of board [cateId] (0: all boards). */
    fun appointModerator(cateId: Int, uid: String, role: Int = 1) {
        moderators.getOrPut(cateId) { java.util.concurrent.ConcurrentHashMap() }[uid] = role
    }

    fun isModerator(uid: String, parentCateId: Int): Boolean =
        moderators[0]?.containsKey(uid) == true || moderators[parentCateId]?.containsKey(uid) == true

    /** A test's own call: adds a post as [uid] (as the publish endpoint does, without rewards). */
    fun addPost(uid: String, cateId: Int, title: String, text: String, readLevelMin: Int = 1): BbsPost {
        val parent = parentOf(cateId)!!
        return BbsPost(nextId(), parent.cateId, cateId, title, listOf(mapOf("type" to "text", "text" to text)), uid, readLevelMin = readLevelMin).also { posts += it }
    }

    fun author(uid: String): Map<String, Any?> {
        val user = server.users.byUid(uid)
        val seedAuthor = seedAuthors[uid]
        return mapOf("uid" to uid, "nickname" to (user?.nickname ?: seedAuthor?.nickname ?: "用户$uid"), "avatar" to (user?.avatar ?: seedAuthor?.avatar.orEmpty()))
    }

    /** The growth level is the last of LEVEL_RULES whose experience the user's has reached. */
    fun growthLevel(uid: String?): Int = LEVEL_RULES.last { (exp[uid ?: ""] ?: 0) >= it.second }.first.first

    /** Points and experience for an action, written to the asset log; the level follows the experience. */
    fun reward(uid: String, points: Int, expDelta: Int, sourceType: String, sourceId: Long, remark: String) {
        val user = server.users.byUid(uid) ?: return
        if (points != 0) {
            assetLogs += BbsAssetLog(nextId(), uid, "points", "add", user.points, points, sourceType, sourceId, remark)
            user.points += points
        }
        if (expDelta != 0) {
            val before = exp[uid] ?: 0
            assetLogs += BbsAssetLog(nextId(), uid, "exp", "add", before, expDelta, sourceType, sourceId, remark)
            exp[uid] = before + expDelta
        }
    }

    companion object {
        val LEVEL_RULES = listOf(1 to "新手" to 0, 2 to "学徒" to 100, 3 to "书友" to 300, 4 to "书虫" to 800, 5 to "书圣" to 2000)
        fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    }
}

private val bbsStates = Collections.synchronizedMap(WeakHashMap<StandInServer, BbsState>())

/** The book-circle state of this server. */
val StandInServer.bbs: BbsState get() = bbsStates.getOrPut(this) { BbsState(this) }

private fun Map<String, Any?>.bool(name: String): Boolean = when (val v = this[name]) {
    is Boolean -> v
    is Number -> v.toInt() != 0
    is String -> v == "1" || v.equals("true", true)
    else -> false
}

private fun pageOf(list: List<Map<String, Any?>>, params: Map<String, Any?>, defaultSize: Int = 20): Map<String, Any?> {
    val size = (params.int("page_size") ?: defaultSize).coerceIn(1, 100)
    val page = (params.int("page") ?: 1).coerceAtLeast(1)
    val totalPages = maxOf(1, (list.size + size - 1) / size)
    return mapOf("total" to list.size, "page" to page, "total_pages" to totalPages, "list" to list.drop((page - 1) * size).take(size))
}

internal fun StandInServer.installBbsApi() {
    val s = bbs

    fun BbsPost.toMap(viewer: String?): Map<String, Any?> = mapOf(
        "post_id" to postId, "parent_cate_id" to parentCateId, "cate_id" to cateId, "title" to title,
        "cover_url" to coverUrl, "content_text" to contentText.take(200), "read_level_min" to readLevelMin,
        "view_count" to viewCount, "like_count" to likes.size, "reply_count" to s.replies.count { it.postId == postId && it.status == 1 },
        "collect_count" to collects.size, "is_top" to if (isTop) 1 else 0, "is_essence" to if (isEssence) 1 else 0,
        "createtime" to createTime, "updatetime" to updateTime, "last_edit_time" to lastEditTime,
        "status" to status, "status_reason" to statusReason,
        "author" to s.author(authorUid), "tags" to tags.mapIndexed { i, n -> mapOf("id" to i + 1, "name" to n) },
        "is_liked" to (viewer != null && viewer in likes), "is_collected" to (viewer != null && collects.containsKey(viewer))
    )

    fun BbsReply.toMap(viewer: String?, withPreview: Boolean): Map<String, Any?> {
        val post = s.post(postId)
        val children = s.replies.filter { it.rootReplyId == replyId && it.status == 1 }
        val replyTo = s.reply(parentId)
        return mapOf(
            "reply_id" to replyId, "root_reply_id" to rootReplyId, "parent_id" to parentId,
            "reply_to_reply_id" to parentId, "reply_to_uid" to replyToUid, "content" to content,
            "content_text" to contentText, "like_count" to likes.size, "reply_count" to children.size,
            "is_post_author" to (post?.authorUid == authorUid), "is_top" to isTop, "top_time" to topTime,
            "can_top_reply" to (viewer != null && post?.authorUid == viewer), "create_time" to createTime,
            "location_text" to "", "author" to s.author(authorUid),
            "reply_to_user" to if (replyTo != null && replyTo.replyId != rootReplyId) s.author(replyTo.authorUid) else null,
            "is_liked" to (viewer != null && viewer in likes), "sub_reply_total" to children.size,
            "sub_replies_preview" to if (withPreview) children.take(2).map { it.toMap(viewer, false) } else emptyList<Any>()
        )
    }

    fun visible(p: BbsPost) = p.status == 1
    fun sortPosts(list: List<BbsPost>, sortType: String?): List<BbsPost> = when (sortType) {
        "hot" -> list.sortedWith(compareByDescending<BbsPost> { it.isTop }.thenByDescending { it.likes.size + s.replies.count { r -> r.postId == it.postId } }.thenByDescending { it.postId })
        "reply" -> list.sortedWith(compareByDescending<BbsPost> { it.isTop }.thenByDescending { p -> s.replies.filter { it.postId == p.postId }.maxOfOrNull { it.replyId } ?: p.postId })
        else -> list.sortedWith(compareByDescending<BbsPost> { it.isTop }.thenByDescending { it.postId })
    }

    fun categoryList(list: List<BbsBoard>, params: Map<String, Any?>): Map<String, Any?> {
        if (params.bool("has_cache") && params.str("version") == s.version) return StandInServer.ok(mapOf("is_changed" to false, "version" to s.version))
        return StandInServer.ok(mapOf("is_changed" to true, "version" to s.version, "list" to list.map { mapOf("cate_id" to it.cateId, "name" to it.name, "icon_url" to it.iconUrl, "sort_order" to it.sortOrder) }))
    }

    handle("bbs/bbs_category_list.php") { p, _ -> categoryList(s.boards, p) }
    handle("bbs/bbs_sub_category_list.php") { p, _ ->
        val board = s.board(p.int("cate_id")) ?: return@handle StandInServer.fail(2, "板块不存在")
        categoryList(board.channels, p)
    }
    handle("bbs/bbs_post_list.php") { p, _ ->
        val viewer = userOf(p)?.uid
        val parent = p.int("parent_cate_id")
        val cate = p.int("cate_id")
        val list = s.posts.toList().filter { visible(it) && (parent == null || it.parentCateId == parent) && (cate == null || it.cateId == cate) }
        StandInServer.ok(pageOf(sortPosts(list, p.str("sort_type")).map { it.toMap(viewer) }, p))
    }
    handle("bbs/bbs_like.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val id = p.long("target_id")
        val likes = when (p.int("target_type")) {
            1 -> s.post(id)?.takeIf { visible(it) }?.likes
            2 -> s.reply(id)?.takeIf { it.status == 1 }?.likes
            else -> null
        } ?: return@handle StandInServer.fail(2, "内容不存在")
        if (p.int("action") == 1) {
            if (likes.add(user.uid)) {
                val owner = if (p.int("target_type") == 1) s.post(id)!!.authorUid else s.reply(id)!!.authorUid
                if (owner != user.uid) s.notices += BbsNotice(s.nextId(), owner, "like", "收到点赞", "${user.nickname} 赞了你", if (p.int("target_type") == 1) id!! else s.reply(id)!!.postId, if (p.int("target_type") == 2) id!! else 0, user.uid)
            }
        } else likes.remove(user.uid)
        StandInServer.ok(mapOf("target_id" to id, "like_count" to likes.size, "is_liked" to (user.uid in likes)))
    }
    handle("bbs/bbs_mod_list.php") { p, _ ->
        val cate = p.int("cate_id") ?: 0
        val mods = (s.moderators[cate].orEmpty().map { it to false } + s.moderators[0].orEmpty().map { it to true })
        StandInServer.ok(mapOf("list" to mods.map { (e, global) ->
            s.author(e.key) + mapOf("role" to e.value, "role_name" to if (e.value == 1) "版主" else "副版主", "is_global" to global, "appoint_time" to "")
        }))
    }
    handle("bbs/bbs_rules.php") { p, _ ->
        val board = s.board(p.int("cate_id")) ?: return@handle StandInServer.fail(2, "板块不存在")
        StandInServer.ok(mapOf("data" to mapOf(
            "cate_id" to board.cateId, "cate_name" to board.name, "rules" to board.rules,
            "rules_update_user" to if (board.rulesUpdateUid.isNotEmpty()) s.author(board.rulesUpdateUid) else mapOf("nickname" to "", "avatar" to ""),
            "rules_update_time" to board.rulesUpdateTime
        )))
    }

    // Post detail, replies, collect, delete, report (paths inferred: the client names them bbs_<thing>.php)
    handle("bbs/bbs_post_detail.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val post = s.post(p.long("post_id"))?.takeIf { visible(it) || it.authorUid == user.uid } ?: return@handle StandInServer.fail(2, "帖子不存在或已删除")
        post.viewCount++
        val myLevel = s.growthLevel(user.uid)
        val locked = myLevel < post.readLevelMin && post.authorUid != user.uid
        s.history.getOrPut(user.uid) { LinkedHashMap() }.let { h ->
            synchronized(h) { val first = h.remove(post.postId)?.second ?: BbsState.now(); h[post.postId] = BbsState.now() to first }
        }
        val parent = s.board(post.parentCateId)
        StandInServer.ok(post.toMap(user.uid) + mapOf(
            "parent_cate_name" to parent?.name.orEmpty(), "cate_name" to parent?.channels?.firstOrNull { it.cateId == post.cateId }?.name.orEmpty(),
            "cover_file_id" to "", "content" to if (locked) emptyList() else post.content,
            "content_text" to if (locked) "" else post.contentText, "is_locked" to locked, "my_growth_level" to myLevel,
            "books" to post.books
        ))
    }
    handle("bbs/bbs_reply_list.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val post = s.post(p.long("post_id")) ?: return@handle StandInServer.fail(2, "帖子不存在或已删除")
        val roots = s.replies.toList().filter { it.postId == post.postId && it.rootReplyId == 0L && it.status == 1 }
            .sortedWith(compareByDescending<BbsReply> { it.isTop }.thenBy { it.replyId })
        val answer = pageOf(roots.map { it.toMap(user.uid, true) }, p).toMutableMap()
        answer["can_top_reply"] = post.authorUid == user.uid
        p.long("locate_reply_id")?.takeIf { it > 0 }?.let { id ->
            val target = s.reply(id)?.takeIf { it.postId == post.postId && it.status == 1 }
            answer["locate_reply"] = mapOf("requested_reply_id" to id, "is_matched" to (target != null), "target_reply_id" to (target?.replyId ?: 0),
                "target_type" to if (target?.rootReplyId == 0L) "root" else "sub", "root_reply_id" to (target?.let { if (it.rootReplyId == 0L) it.replyId else it.rootReplyId } ?: 0), "is_pinned" to (target?.isTop == true))
        }
        StandInServer.ok(answer)
    }
    handle("bbs/bbs_sub_reply_list.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val root = s.reply(p.long("root_reply_id")) ?: return@handle StandInServer.fail(2, "回复不存在")
        StandInServer.ok(pageOf(s.replies.toList().filter { it.rootReplyId == root.replyId && it.status == 1 }.map { it.toMap(user.uid, false) }, p))
    }
    handle("bbs/bbs_reply_publish.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val post = s.post(p.long("post_id"))?.takeIf { visible(it) } ?: return@handle StandInServer.fail(2, "帖子不存在或已删除")
        @Suppress("UNCHECKED_CAST")
        val content = (p["content"] as? List<Map<String, Any?>>)?.filter { it["type"] != null }.orEmpty()
        if (content.none { (it["text"] as? String)?.isNotBlank() == true || (it["file_url"] as? String)?.isNotBlank() == true }) return@handle StandInServer.fail(2, "回复内容不能为空")
        val parent = s.reply(p.long("parent_id")?.takeIf { it > 0 })
        val root = parent?.let { if (it.rootReplyId == 0L) it.replyId else it.rootReplyId } ?: 0L
        val reply = BbsReply(s.nextId(), post.postId, root, parent?.replyId ?: 0L, parent?.authorUid.orEmpty(), content, user.uid)
        s.replies += reply
        val owner = parent?.authorUid ?: post.authorUid
        if (owner != user.uid) s.notices += BbsNotice(s.nextId(), owner, "reply", "收到回复", "${user.nickname}: ${reply.contentText.take(50)}", post.postId, reply.replyId, user.uid)
        s.reward(user.uid, 1, 2, "reply", reply.replyId, "发表回复")
        StandInServer.ok(reply.toMap(user.uid, false) + mapOf("points_reward" to 1, "exp_reward" to 2))
    }
    handle("bbs/bbs_reply_delete.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val reply = s.reply(p.long("reply_id"))?.takeIf { it.status == 1 } ?: return@handle StandInServer.fail(2, "回复不存在")
        val post = s.post(reply.postId)
        if (reply.authorUid != user.uid && post?.authorUid != user.uid && !s.isModerator(user.uid, post?.parentCateId ?: 0)) return@handle StandInServer.fail(3, "无权删除该回复")
        val removed = listOf(reply) + if (reply.rootReplyId == 0L) s.replies.filter { it.rootReplyId == reply.replyId && it.status == 1 } else emptyList()
        removed.forEach { it.status = 2 }
        StandInServer.ok(mapOf("reply_id" to reply.replyId, "deleted_count" to removed.size))
    }
    handle("bbs/bbs_reply_top.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val reply = s.reply(p.long("reply_id"))?.takeIf { it.status == 1 && it.rootReplyId == 0L } ?: return@handle StandInServer.fail(2, "回复不存在")
        if (s.post(reply.postId)?.authorUid != user.uid) return@handle StandInServer.fail(3, "只有楼主可以置顶回复")
        val top = p.int("action") == 1
        if (top) s.replies.filter { it.postId == reply.postId }.forEach { it.isTop = false; it.topTime = "" }
        reply.isTop = top
        reply.topTime = if (top) BbsState.now() else ""
        StandInServer.ok(mapOf("reply_id" to reply.replyId, "is_top" to top, "top_time" to reply.topTime, "can_top_reply" to true))
    }
    handle("bbs/bbs_collect.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val post = s.post(p.long("post_id"))?.takeIf { visible(it) || p.int("action") == 0 } ?: return@handle StandInServer.fail(2, "帖子不存在或已删除")
        if (p.int("action") == 1) post.collects.putIfAbsent(user.uid, BbsState.now()) else post.collects.remove(user.uid)
        StandInServer.ok(mapOf("post_id" to post.postId, "collect_count" to post.collects.size, "is_collected" to post.collects.containsKey(user.uid)))
    }
    handle("bbs/bbs_post_delete.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val post = s.post(p.long("post_id"))?.takeIf { it.status == 1 } ?: return@handle StandInServer.fail(2, "帖子不存在或已删除")
        if (post.authorUid != user.uid) return@handle StandInServer.fail(3, "只能删除自己的帖子")
        post.status = 2
        post.statusReason = "用户删除"
        StandInServer.ok(mapOf("post_id" to post.postId))
    }
    handle("bbs/bbs_report.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val type = p.int("target_type") ?: 0
        val id = p.long("target_id") ?: 0
        val reason = p.str("reason").orEmpty()
        if (reason.length > 255) return@handle StandInServer.fail(2, "举报原因最多255字")
        val cate = when (type) {
            1 -> s.post(id)?.parentCateId
            2 -> s.reply(id)?.let { s.post(it.postId) }?.parentCateId
            else -> null
        } ?: return@handle StandInServer.fail(2, "举报对象不存在")
        if (s.reports.any { it.reporterUid == user.uid && it.targetType == type && it.targetId == id && it.status == 0 }) return@handle StandInServer.fail(2, "你已举报过，请等待处理")
        s.reports += BbsReport(s.nextId(), type, id, p.int("report_type") ?: 0, reason, user.uid, cate)
        StandInServer.ok(message = "举报已提交")
    }
    installBbsMoreApi()
}

/** Publishing and editing, my lists, growth, user profiles and moderation (paths inferred: bbs_<thing>.php). */
internal fun StandInServer.installBbsMoreApi() {
    val s = bbs

    fun BbsPost.row(viewer: String?): Map<String, Any?> = mapOf(
        "post_id" to postId, "parent_cate_id" to parentCateId, "cate_id" to cateId, "title" to title,
        "cover_url" to coverUrl, "content_text" to contentText.take(200), "read_level_min" to readLevelMin,
        "view_count" to viewCount, "like_count" to likes.size, "reply_count" to s.replies.count { it.postId == postId && it.status == 1 },
        "collect_count" to collects.size, "is_top" to if (isTop) 1 else 0, "is_essence" to if (isEssence) 1 else 0,
        "createtime" to createTime, "updatetime" to updateTime, "last_edit_time" to lastEditTime,
        "status" to status, "status_reason" to statusReason,
        "author" to s.author(authorUid), "tags" to tags.mapIndexed { i, n -> mapOf("id" to i + 1, "name" to n) },
        "is_liked" to (viewer != null && viewer in likes), "is_collected" to (viewer != null && collects.containsKey(viewer))
    )

    @Suppress("UNCHECKED_CAST")
    fun blocksOf(p: Map<String, Any?>): List<Map<String, Any?>> =
        (p["content"] as? List<Map<String, Any?>>)?.filter { it["type"] != null }.orEmpty()

    @Suppress("UNCHECKED_CAST")
    fun tagsOf(p: Map<String, Any?>): List<String> = (p["tags"] as? List<Any?>).orEmpty().mapNotNull { it?.toString()?.trim()?.takeIf { t -> t.isNotEmpty() } }.distinct().take(5)

    /** Checks a post's fields as publish and edit take them; null when they hold, else the failure. */
    fun checkPost(p: Map<String, Any?>): Map<String, Any?>? {
        val cate = p.int("cate_id") ?: 0
        if (s.parentOf(cate) == null) return StandInServer.fail(2, "请选择板块")
        val board = s.board(cate)
        if (board != null && board.channels.isNotEmpty()) return StandInServer.fail(2, "请选择频道")
        if (p.str("title").isNullOrBlank()) return StandInServer.fail(2, "请输入标题")
        if ((p.str("title") ?: "").length > 200) return StandInServer.fail(2, "标题最多200字")
        if (blocksOf(p).none { (it["text"] as? String)?.isNotBlank() == true || (it["file_url"] as? String)?.isNotBlank() == true }) return StandInServer.fail(2, "请输入内容")
        return null
    }

    handle("bbs/bbs_post_publish.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        checkPost(p)?.let { return@handle it }
        val cate = p.int("cate_id")!!
        val parent = s.parentOf(cate)!!
        val blocks = blocksOf(p)
        val post = BbsPost(s.nextId(), parent.cateId, cate, p.str("title")!!.trim(), blocks, user.uid, tags = tagsOf(p),
            coverUrl = blocks.firstOrNull { it["type"] == "image" }?.get("file_url")?.toString().orEmpty())
        post.books = blocks.filter { it["type"] == "book" }.map { mapOf("book_id" to it["book_id"], "article_id" to it["article_id"], "title" to it["title"], "cover_url" to it["cover_url"]) }
        s.posts += post
        s.reward(user.uid, 5, 10, "post", post.postId, "发布帖子")
        StandInServer.ok(mapOf("post_id" to post.postId, "points_reward" to 5, "exp_reward" to 10, "cover_url" to post.coverUrl))
    }
    handle("bbs/bbs_post_edit.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val post = s.post(p.long("post_id"))?.takeIf { it.status == 1 } ?: return@handle StandInServer.fail(2, "帖子不存在或已删除")
        if (post.authorUid != user.uid) return@handle StandInServer.fail(3, "只能编辑自己的帖子")
        checkPost(p)?.let { return@handle it }
        val cate = p.int("cate_id")!!
        post.parentCateId = s.parentOf(cate)!!.cateId
        post.cateId = cate
        post.title = p.str("title")!!.trim()
        post.content = blocksOf(p)
        post.tags = tagsOf(p)
        post.updateTime = BbsState.now()
        post.lastEditTime = post.updateTime
        StandInServer.ok(mapOf("post_id" to post.postId, "points_reward" to 0, "exp_reward" to 0, "cover_url" to post.coverUrl))
    }
    handle("bbs/bbs_post_my.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        StandInServer.ok(pageOf(s.posts.toList().filter { it.authorUid == user.uid }.sortedByDescending { it.postId }.map { it.row(user.uid) }, p))
    }
    handle("bbs/bbs_collect_list.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val list = s.posts.toList().mapNotNull { post -> post.collects[user.uid]?.let { post to it } }
            .sortedByDescending { it.second }
            .map { (post, time) -> post.row(user.uid) + mapOf("collect_time" to time) }
        StandInServer.ok(pageOf(list, p))
    }
    handle("bbs/bbs_history_list.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val h = s.history[user.uid] ?: LinkedHashMap()
        val list = synchronized(h) { h.entries.toList() }.reversed().mapNotNull { (postId, times) ->
            s.post(postId)?.takeIf { it.status == 1 }?.let { post ->
                mapOf("post_id" to postId, "title" to post.title, "cover_url" to post.coverUrl, "content_text" to post.contentText.take(200),
                    "view_time" to times.first, "first_view_time" to times.second, "author" to s.author(post.authorUid))
            }
        }
        StandInServer.ok(pageOf(list, p))
    }

    handle("bbs/bbs_book_post_list.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val bookId = p.long("book_id") ?: return@handle StandInServer.fail(2, "书籍不存在")
        fun sortOrderOf(post: BbsPost): Int = post.books.indexOfFirst { (it["book_id"] as? Number)?.toLong() == bookId }
        val list = s.posts.toList().filter { it.status == 1 && sortOrderOf(it) >= 0 }
        val sorted = if (p.str("sort_type") == "hot") list.sortedByDescending { it.likes.size } else list.sortedByDescending { it.postId }
        StandInServer.ok(pageOf(sorted.map { it.row(user.uid) + mapOf("matched_sort_order" to sortOrderOf(it)) }, p))
    }

    handle("bbs/bbs_notice_list.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        // notice_type: 1 replies, 2 likes, 3 system; 0 or missing: all
        fun typeOf(n: BbsNotice) = when (n.noticeType) { "reply" -> 1; "like" -> 2; else -> 3 }
        val type = p.int("notice_type")?.takeIf { it > 0 }
        val mine = s.notices.toList().filter { it.uid == user.uid && (type == null || typeOf(it) == type) }.sortedByDescending { it.noticeId }
        val answer = pageOf(mine.map { n ->
            val from = s.author(n.fromUid)
            mapOf("notice_id" to n.noticeId, "notice_type" to typeOf(n), "title" to n.title, "content" to n.content, "post_id" to n.postId,
                "reply_id" to n.replyId, "is_read" to n.isRead, "create_time" to n.createTime,
                "payload" to mapOf("sender_uid" to n.fromUid, "sender_nickname" to from["nickname"], "sender_avatar" to from["avatar"], "content_summary" to n.content))
        }, p).toMutableMap()
        // auto_read: the notices of the page answered are marked read
        val autoRead = p.bool("auto_read")
        var cleared = 0
        if (autoRead) {
            @Suppress("UNCHECKED_CAST")
            val ids = (answer["list"] as List<Map<String, Any?>>).map { it["notice_id"] }.toSet()
            mine.filter { it.noticeId in ids && !it.isRead }.forEach { it.isRead = true; cleared++ }
        }
        answer["auto_read_applied"] = autoRead
        answer["cleared_unread_count"] = cleared
        StandInServer.ok(answer)
    }

    // Growth: experience and points come from the ledger, the level from the experience.
    fun growthOf(uid: String): Map<String, Any?> {
        val level = s.growthLevel(uid)
        val exp = s.exp[uid] ?: 0
        val next = BbsState.LEVEL_RULES.firstOrNull { it.first.first == level + 1 }?.second
        return mapOf("growth_level" to level, "growth_exp" to exp, "next_level_exp" to next, "need_exp" to if (next == null) 0 else maxOf(0, next - exp))
    }
    handle("bbs/bbs_growth_info.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        StandInServer.ok(growthOf(user.uid))
    }
    handle("bbs/bbs_growth_rules.php") { p, _ ->
        userOf(p) ?: return@handle loginExpired()
        StandInServer.ok(mapOf("max_level" to BbsState.LEVEL_RULES.size, "list" to BbsState.LEVEL_RULES.map { (l, need) -> mapOf("level" to l.first, "level_name" to l.second, "need_exp" to need) }))
    }
    handle("bbs/bbs_asset_log.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        // asset_type: 1 points, 2 experience, 0 or missing: both
        val type = when (p.int("asset_type")) { 1 -> "points"; 2 -> "exp"; else -> null }
        val list = s.assetLogs.toList().filter { it.uid == user.uid && (type == null || it.assetType == type) }.sortedByDescending { it.logId }.map {
            mapOf("log_id" to it.logId.toString(), "asset_type" to if (it.assetType == "points") 1 else 2, "action_type" to it.actionType,
                "before_value" to it.before, "delta" to it.delta, "after_value" to it.before + it.delta, "source_type" to it.sourceType,
                "source_id" to it.sourceId.toString(), "biz_no" to "${it.sourceType}_${it.sourceId}", "remark" to it.remark, "create_time" to it.createTime)
        }
        StandInServer.ok(pageOf(list, p))
    }
    handle("bbs/bbs_user_profile.php") { p, _ ->
        val viewer = userOf(p) ?: return@handle loginExpired()
        val uid = p.str("uid").orEmpty()
        val user = users.byUid(uid)
        if (user == null && !s.seedAuthors.containsKey(uid)) return@handle StandInServer.fail(2, "用户不存在")
        val mine = s.posts.toList().filter { it.authorUid == uid && it.status == 1 }
        val sorted = if (p.str("sort_type") == "hot") mine.sortedByDescending { it.likes.size } else mine.sortedByDescending { it.postId }
        val author = s.author(uid)
        StandInServer.ok(mapOf(
            "user" to author + mapOf("is_self" to (viewer.uid == uid), "relation" to when { viewer.uid == uid -> "self"; contacts.isFriend(viewer.uid, uid) -> "friend"; else -> "stranger" },
                "display_name" to author["nickname"], "level" to (user?.level ?: 1), "is_permanent_member" to false),
            "profile" to growthOf(uid) + mapOf("post_count" to mine.size, "essence_post_count" to mine.count { it.isEssence },
                "reply_count" to s.replies.count { it.authorUid == uid && it.status == 1 },
                "liked_count" to mine.sumOf { it.likes.size }, "collected_count" to mine.sumOf { it.collects.size }),
            "posts" to pageOf(sorted.map { it.row(viewer.uid) }, p) + mapOf("sort_type" to (p.str("sort_type") ?: "latest"))
        ))
    }

    // Moderation: a moderator of the post's board (or of all boards) acts on posts, replies, reports and rules.
    handle("bbs/bbs_mod_post_action.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val post = s.post(p.long("post_id")) ?: return@handle StandInServer.fail(2, "帖子不存在")
        if (!s.isModerator(user.uid, post.parentCateId)) return@handle StandInServer.fail(3, "无版主权限")
        when (p.str("action")) {
            "top" -> post.isTop = true
            "untop" -> post.isTop = false
            "essence" -> post.isEssence = true
            "unessence" -> post.isEssence = false
            "hide", "official_hide" -> { post.status = 3; post.statusReason = p.str("reason") ?: if (p.str("action") == "hide") "版主隐藏" else "官方隐藏" }
            "restore" -> { post.status = 1; post.statusReason = "" }
            else -> return@handle StandInServer.fail(2, "未知操作")
        }
        StandInServer.ok(mapOf("post_id" to post.postId), message = "操作成功")
    }
    handle("bbs/bbs_mod_reply_action.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val reply = s.reply(p.long("reply_id")) ?: return@handle StandInServer.fail(2, "回复不存在")
        if (!s.isModerator(user.uid, s.post(reply.postId)?.parentCateId ?: 0)) return@handle StandInServer.fail(3, "无版主权限")
        when (p.str("action")) {
            "hide", "delete" -> reply.status = 3
            "restore" -> reply.status = 1
            else -> return@handle StandInServer.fail(2, "未知操作")
        }
        StandInServer.ok(mapOf("reply_id" to reply.replyId), message = "操作成功")
    }
    handle("bbs/bbs_mod_report_list.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val cate = p.int("cate_id") ?: 0
        if (!s.isModerator(user.uid, cate)) return@handle StandInServer.fail(3, "无版主权限")
        val status = p.int("status")
        val type = p.int("target_type")
        val list = s.reports.toList().filter { (cate == 0 || it.cateId == cate) && (status == null || it.status == status) && (type == null || it.targetType == type) }
            .sortedByDescending { it.reportId }.map { r ->
                val post = if (r.targetType == 1) s.post(r.targetId) else null
                val reply = if (r.targetType == 2) s.reply(r.targetId) else null
                val owner = post?.authorUid ?: reply?.authorUid.orEmpty()
                mapOf("report_id" to r.reportId, "target_type" to r.targetType, "target_id" to r.targetId, "status" to r.status,
                    "report_type" to r.reportType, "reason" to r.reason, "createtime" to r.createTime, "handle_time" to r.handleTime,
                    "handle_result" to r.handleResult, "reporter" to s.author(r.reporterUid), "reported_user" to s.author(owner),
                    "handler" to if (r.handlerUid.isNotEmpty()) s.author(r.handlerUid) else null,
                    "target_title" to (post?.title ?: reply?.let { s.post(it.postId)?.title }).orEmpty(),
                    "content_text" to (post?.contentText ?: reply?.contentText).orEmpty(),
                    "target_post" to post?.let { it.row(user.uid) },
                    "target_reply" to reply?.let { mapOf("reply_id" to it.replyId, "post_id" to it.postId, "content_text" to it.contentText,
                        "post_title" to s.post(it.postId)?.title.orEmpty(), "author" to s.author(it.authorUid), "status" to it.status) })
            }
        StandInServer.ok(pageOf(list, p, 30))
    }
    handle("bbs/bbs_mod_report_handle.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val report = s.reports.firstOrNull { it.reportId == p.long("report_id") } ?: return@handle StandInServer.fail(2, "举报不存在")
        if (!s.isModerator(user.uid, report.cateId)) return@handle StandInServer.fail(3, "无版主权限")
        val status = p.int("status")
        if (status != 1 && status != 2) return@handle StandInServer.fail(2, "处理状态无效")
        report.status = status
        report.handleResult = p.str("handle_result").orEmpty()
        report.handleTime = BbsState.now()
        report.handlerUid = user.uid
        StandInServer.ok(mapOf("report_id" to report.reportId), message = "处理成功")
    }
    handle("bbs/bbs_mod_rules_edit.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val board = s.board(p.int("cate_id")) ?: return@handle StandInServer.fail(2, "板块不存在")
        if (!s.isModerator(user.uid, board.cateId)) return@handle StandInServer.fail(3, "无版主权限")
        board.rules = p.str("rules").orEmpty()
        board.rulesUpdateUid = user.uid
        board.rulesUpdateTime = BbsState.now()
        StandInServer.ok(mapOf("cate_id" to board.cateId), message = "版规已保存")
    }

    // Media upload, like the chat's (names inferred): the file is kept in the stand-in's upload store
    // (server.im.files), its bytes arrive by PUT at /im_upload/ and it is served from /im_file/.
    handle("bbs/bbs_upload_auth.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val size = p.long("file_size") ?: 0L
        if (size <= 0) return@handle StandInServer.fail(2, "文件为空")
        val file = im.newFile(user.uid, p)
        val uploadUrl = "${baseUrl}im_upload/${file.fileId}"
        val multipart = size > IM_PART_SIZE
        StandInServer.ok(mapOf(
            "file_id" to file.fileId, "upload_mode" to if (multipart) "multipart" else "single",
            "upload_url" to if (multipart) "" else uploadUrl, "content_type" to file.mime, "part_size" to IM_PART_SIZE,
            "part_urls" to if (multipart) (1..((size + IM_PART_SIZE - 1) / IM_PART_SIZE).toInt()).map { mapOf("part_number" to it, "upload_url" to "$uploadUrl?part=$it") } else emptyList()
        ))
    }
    fun uploaded(file: ImFile, p: Map<String, Any?>): Map<String, Any?> {
        file.confirmed = true
        file.coverFileId = p.str("cover_file_id")
        return StandInServer.ok(mapOf("file_id" to file.fileId, "file_url" to im.fileUrl(file.fileId)))
    }
    handle("bbs/bbs_upload_confirm.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val file = p.str("file_id")?.let { im.files[it] }?.takeIf { it.owner == user.uid } ?: return@handle StandInServer.fail(2, "文件不存在")
        if (file.bytes == null) return@handle StandInServer.fail(2, "文件未上传")
        uploaded(file, p)
    }
    handle("bbs/bbs_upload_multipart_complete.php") { p, _ ->
        val user = userOf(p) ?: return@handle loginExpired()
        val file = p.str("file_id")?.let { im.files[it] }?.takeIf { it.owner == user.uid } ?: return@handle StandInServer.fail(2, "文件不存在")
        @Suppress("UNCHECKED_CAST")
        val chunks = (p["parts"] as? List<Map<String, Any?>>).orEmpty().sortedBy { it.int("PartNumber") }.map { part ->
            val chunk = file.parts[part.int("PartNumber") ?: 0]
            if (chunk == null || StandInServer.sha256Hex(String(chunk, Charsets.ISO_8859_1)).take(32) != part.str("ETag")) return@handle StandInServer.fail(2, "分片校验失败")
            chunk
        }
        if (chunks.isEmpty() || chunks.sumOf { it.size }.toLong() != file.size) return@handle StandInServer.fail(2, "分片不完整")
        file.bytes = chunks.fold(ByteArray(0)) { all, chunk -> all + chunk }
        uploaded(file, p)
    }
}
