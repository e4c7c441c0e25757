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

    fun growthLevel(uid: String?): Int = server.users.byUid(uid)?.growthLevel ?: 1

    /** Points and experience for an action, written to the asset log; the level itself stays where it is. */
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
}
