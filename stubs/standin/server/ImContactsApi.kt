/*
 * Stand-in server: the messages contacts endpoints (im_friend_*.php, im_user_search.php,
 * im_user_profile.php). State: friend requests (pending, accepted, refused) and each user's side of a
 * friendship (remark, blocked). Accepting a request makes both sides friends and their direct session
 * (ImApi.kt); every answer is computed from that state. Times are epoch milliseconds.
 */
package standin.server

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class ImFriendApply(
    val applyId: Long,
    val fromUid: String,
    val toUid: String,
    val applyMsg: String,
    val source: String,
    /** 0 pending, 1 accepted, 2 refused. */
    @Volatile var status: Int = 0,
    val createTime: Long = System.currentTimeMillis(),
)

/** One user's side of a friendship. */
class ImFriendLink(
    @Volatile var remark: String = "",
    @Volatile var blocked: Boolean = false,
    val source: String = "search",
    val createTime: Long = System.currentTimeMillis(),
)

/** A group; its chat is the ImSession [sessionId] (ImApi.kt), whose members and name it shares. */
class ImGroup(
    val groupId: String,
    val sessionId: String,
    @Volatile var ownerUid: String,
    @Volatile var avatarFileId: String = "",
    @Volatile var notice: String = "",
    /** 1 anyone may join, 2 a request needs approval. */
    @Volatile var joinType: Int = 1,
    /** 1 every member may invite, 2 only the owner and admins. */
    @Volatile var invitePermission: Int = 1,
    /** 1 active, 2 dissolved. */
    @Volatile var status: Int = 1,
    /** uid → 1 member, 2 admin, 3 owner. */
    val roles: ConcurrentHashMap<String, Int> = ConcurrentHashMap(),
    val nicknames: ConcurrentHashMap<String, String> = ConcurrentHashMap(),
    val joinTimes: ConcurrentHashMap<String, Long> = ConcurrentHashMap(),
    val createTime: Long = System.currentTimeMillis(),
)

class ImContactsState(private val server: StandInServer) {
    private val nextApplyId = AtomicLong(500)
    val applies = ConcurrentHashMap<Long, ImFriendApply>()

    /** (uid, friend uid) → uid's side of the friendship. */
    val links = ConcurrentHashMap<Pair<String, String>, ImFriendLink>()

    fun link(uid: String, friendUid: String): ImFriendLink? = links[uid to friendUid]

    fun isFriend(uid: String, other: String) = links.containsKey(uid to other)

    /** What [other] is to [uid]: friend, pending_sent (uid asked), pending_received, or stranger. */
    fun relation(uid: String, other: String): String = when {
        uid == other -> "self"
        isFriend(uid, other) -> "friend"
        applies.values.any { it.status == 0 && it.fromUid == uid && it.toUid == other } -> "pending_sent"
        applies.values.any { it.status == 0 && it.fromUid == other && it.toUid == uid } -> "pending_received"
        else -> "stranger"
    }

    /** The name [uid] sees for [other]: the remark when set, else the nickname. */
    fun displayName(uid: String, other: User): String = link(uid, other.uid)?.remark?.ifBlank { null } ?: other.nickname

    fun apply(from: User, to: User, applyMsg: String, source: String = "search"): ImFriendApply {
        applies.values.firstOrNull { it.status == 0 && it.fromUid == from.uid && it.toUid == to.uid }?.let { return it }
        val apply = ImFriendApply(nextApplyId.incrementAndGet(), from.uid, to.uid, applyMsg, source)
        applies[apply.applyId] = apply
        return apply
    }

    /** Both sides become friends and get their direct session. */
    @Synchronized
    fun accept(apply: ImFriendApply): String {
        apply.status = 1
        links.getOrPut(apply.fromUid to apply.toUid) { ImFriendLink(source = apply.source) }
        links.getOrPut(apply.toUid to apply.fromUid) { ImFriendLink(source = apply.source) }
        return server.im.directSession(server.users.byUid(apply.fromUid)!!, server.users.byUid(apply.toUid)!!)
    }

    /** Makes two users friends at once, as an accepted request does; answers their direct session. */
    fun befriend(a: User, b: User): String = accept(apply(a, b, "请求添加你为好友"))

    fun applyRow(apply: ImFriendApply): Map<String, Any?> {
        val from = server.users.byUid(apply.fromUid)
        return mapOf(
            "apply_id" to apply.applyId,
            "from_uid" to apply.fromUid,
            "from_nickname" to (from?.nickname ?: ""),
            "from_avatar" to (from?.avatar ?: ""),
            "to_uid" to apply.toUid,
            "apply_msg" to apply.applyMsg,
            "source" to apply.source,
            "status" to apply.status,
            "create_time" to apply.createTime,
        )
    }

    /** The requests sent to [uid] with an id above [afterId] (what im_sync carries). */
    fun appliesTo(uid: String, afterId: Long = 0): List<ImFriendApply> =
        applies.values.filter { it.toUid == uid && it.applyId > afterId }.sortedByDescending { it.applyId }

    fun maxApplyId(uid: String): Long = applies.values.filter { it.toUid == uid }.maxOfOrNull { it.applyId } ?: 0L

    /** The friend fields of a direct session's detail (im_session_info): 1 friend, 2 blocked, 0 none. */
    fun sessionExtras(uid: String, session: ImSession): Map<String, Any?> {
        if (session.sessionType != 1) return emptyMap()
        val other = session.members.firstOrNull { it != uid } ?: return emptyMap()
        val link = link(uid, other)
        return mapOf(
            "remark_name" to (link?.remark ?: ""),
            "friend_status" to when {
                link == null -> 0
                link.blocked -> 2
                else -> 1
            },
        )
    }

    private val nextGroupId = AtomicLong(7000)
    val groups = ConcurrentHashMap<String, ImGroup>()

    /** The chat of a group (ImApi.kt keeps its members and name). */
    fun sessionOf(group: ImGroup): ImSession = server.im.sessions.getValue(group.sessionId)

    fun roleOf(group: ImGroup, uid: String): Int = group.roles[uid] ?: 0

    /** A new group of [owner] and [memberUids], with its chat. */
    @Synchronized
    fun createGroup(owner: User, name: String, memberUids: List<String>): ImGroup {
        val groupId = nextGroupId.incrementAndGet().toString()
        val group = ImGroup(groupId, "g_$groupId", owner.uid)
        server.im.sessions[group.sessionId] = ImSession(group.sessionId, 2, mutableListOf(), name, groupId)
        groups[groupId] = group
        addMember(group, owner.uid, 3)
        memberUids.filter { it != owner.uid }.forEach { addMember(group, it, 1) }
        return group
    }

    @Synchronized
    fun addMember(group: ImGroup, uid: String, role: Int = 1) {
        val session = sessionOf(group)
        if (uid !in session.members) session.members.add(uid)
        group.roles[uid] = role
        group.joinTimes[uid] = System.currentTimeMillis()
        server.im.membership(uid, group.sessionId).isDeleted = false
    }

    @Synchronized
    fun removeMember(group: ImGroup, uid: String) {
        sessionOf(group).members.remove(uid)
        group.roles.remove(uid)
        group.nicknames.remove(uid)
    }

    fun groupRow(uid: String, group: ImGroup): Map<String, Any?> {
        val session = sessionOf(group)
        return mapOf(
            "group_id" to group.groupId,
            "session_id" to group.sessionId,
            "owner_uid" to group.ownerUid,
            "group_name" to session.groupName,
            "group_avatar" to group.avatarFileId.ifBlank { null }?.let { server.im.fileUrl(it) }.orEmpty(),
            "notice" to group.notice,
            "join_type" to group.joinType,
            "invite_permission" to group.invitePermission,
            "member_count" to session.members.size,
            "is_global" to 0,
            "my_role" to roleOf(group, uid),
            "my_group_nickname" to group.nicknames[uid].orEmpty(),
            "my_notify_level" to server.im.membership(uid, group.sessionId).notifyLevel,
            "status" to group.status,
            "create_time" to group.createTime,
        )
    }

    fun memberRow(group: ImGroup, uid: String): Map<String, Any?> {
        val user = server.users.byUid(uid)
        val groupNickname = group.nicknames[uid].orEmpty()
        return mapOf(
            "uid" to uid,
            "nickname" to (user?.nickname ?: ""),
            "avatar" to (user?.avatar ?: ""),
            "group_nickname" to groupNickname,
            "display_nickname" to groupNickname.ifBlank { user?.nickname ?: uid },
            "role" to roleOf(group, uid),
            "is_online" to 0,
            "join_time" to (group.joinTimes[uid] ?: 0L),
        )
    }
}

/** The id of two users' direct session, as ImState.directSession names it. */
private fun directSessionId(a: String, b: String): String =
    listOf(a, b).sortedBy { it.toLong() }.let { "d_${it[0]}_${it[1]}" }

private val contactsStates = ConcurrentHashMap<StandInServer, ImContactsState>()

/** The stand-in's contacts state; tests prepare friends and requests through it. */
val StandInServer.contacts: ImContactsState get() = contactsStates.getOrPut(this) { ImContactsState(this) }

internal fun StandInServer.installImContactsApi() {
    val contacts = this.contacts
    fun imHandle(name: String, block: (User, Map<String, Any?>) -> Map<String, Any?>) =
        handle("im/$name") { params, _ -> userOf(params)?.let { block(it, params) } ?: loginExpired() }

    imHandle("im_friend_list.php") { user, _ ->
        val friends = contacts.links.filterKeys { it.first == user.uid }.mapNotNull { (key, link) ->
            val friend = users.byUid(key.second) ?: return@mapNotNull null
            mapOf(
                "uid" to friend.uid,
                "nickname" to friend.nickname,
                "avatar" to friend.avatar,
                "remark_name" to link.remark,
                "source" to link.source,
                "status" to if (link.blocked) 2 else 1,
                "is_online" to 0,
                "create_time" to link.createTime,
            )
        }
        StandInServer.ok(mapOf("list" to friends))
    }
    imHandle("im_friend_apply.php") { user, params ->
        val target = users.byUid(params.str("to_uid")) ?: return@imHandle StandInServer.fail(404, "用户不存在")
        when (contacts.relation(user.uid, target.uid)) {
            "self" -> StandInServer.fail(400, "不能添加自己为好友")
            "friend" -> StandInServer.fail(400, "对方已是你的好友")
            else -> {
                val apply = contacts.apply(user, target, params.str("apply_msg") ?: "请求添加你为好友", params.str("source") ?: "search")
                StandInServer.ok(contacts.applyRow(apply))
            }
        }
    }
    imHandle("im_friend_apply_list.php") { user, params ->
        val page = (params.int("page") ?: 1).coerceAtLeast(1)
        val size = (params.int("page_size") ?: 20).coerceAtLeast(1)
        val mine = contacts.appliesTo(user.uid)
        StandInServer.ok(mapOf(
            "list" to mine.drop((page - 1) * size).take(size).map { contacts.applyRow(it) },
            "total" to mine.size,
        ))
    }
    imHandle("im_friend_apply_handle.php") { user, params ->
        val apply = params.long("apply_id")?.let { contacts.applies[it] }?.takeIf { it.toUid == user.uid }
            ?: return@imHandle StandInServer.fail(404, "好友申请不存在")
        if (apply.status != 0) return@imHandle StandInServer.fail(400, "该申请已处理")
        when (params.str("action")) {
            "accept" -> StandInServer.ok(contacts.applyRow(apply) + ("session_id" to contacts.accept(apply)))
            "reject" -> {
                apply.status = 2
                StandInServer.ok(contacts.applyRow(apply))
            }
            else -> StandInServer.fail(400, "未知操作")
        }
    }
    imHandle("im_user_search.php") { user, params ->
        val keyword = params.str("keyword").orEmpty().trim()
        if (keyword.isEmpty()) return@imHandle StandInServer.fail(400, "请输入搜索内容")
        val found = users.all().filter { it.uid != user.uid && (it.uid == keyword || it.nickname.contains(keyword, ignoreCase = true)) }
        StandInServer.ok(mapOf("list" to found.map {
            mapOf("uid" to it.uid, "nickname" to it.nickname, "avatar" to it.avatar, "relation" to contacts.relation(user.uid, it.uid))
        }))
    }
    imHandle("im_user_profile.php") { user, params ->
        val target = users.byUid(params.str("target_uid")) ?: return@imHandle StandInServer.fail(404, "用户不存在")
        StandInServer.ok(mapOf(
            "uid" to target.uid,
            "nickname" to target.nickname,
            "avatar" to target.avatar,
            "remark_name" to (contacts.link(user.uid, target.uid)?.remark ?: ""),
            "display_name" to contacts.displayName(user.uid, target),
            "relation" to contacts.relation(user.uid, target.uid),
            "is_online" to 0,
        ))
    }
    /** The caller's side of a friendship named by friend_uid, or null when they are not friends. */
    fun linkOf(user: User, params: Map<String, Any?>): ImFriendLink? = params.str("friend_uid")?.let { contacts.link(user.uid, it) }

    imHandle("im_friend_remark.php") { user, params ->
        val link = linkOf(user, params) ?: return@imHandle StandInServer.fail(404, "对方不是你的好友")
        link.remark = params.str("remark_name").orEmpty().trim()
        StandInServer.ok(mapOf("friend_uid" to params.str("friend_uid"), "remark_name" to link.remark))
    }
    imHandle("im_friend_block.php") { user, params ->
        val link = linkOf(user, params) ?: return@imHandle StandInServer.fail(404, "对方不是你的好友")
        when (params.str("action")) {
            "block" -> link.blocked = true
            "unblock" -> link.blocked = false
            else -> return@imHandle StandInServer.fail(400, "未知操作")
        }
        StandInServer.ok(mapOf("friend_uid" to params.str("friend_uid"), "is_blocked" to if (link.blocked) 1 else 0))
    }
    imHandle("im_friend_delete.php") { user, params ->
        val friendUid = params.str("friend_uid").orEmpty()
        if (contacts.links.remove(user.uid to friendUid) == null) return@imHandle StandInServer.fail(404, "对方不是你的好友")
        contacts.links.remove(friendUid to user.uid)
        // The chat is hidden for the one who deleted; its messages stay.
        im.sessions[directSessionId(user.uid, friendUid)]?.let { im.membership(user.uid, it.sessionId).isDeleted = true }
        StandInServer.ok(mapOf("friend_uid" to friendUid))
    }

    // ---- groups

    /** The active group named by group_id of which the caller is a member, or null. */
    fun groupOf(user: User, params: Map<String, Any?>): ImGroup? =
        params.str("group_id")?.let { contacts.groups[it] }?.takeIf { it.status == 1 && contacts.roleOf(it, user.uid) > 0 }

    fun notMember() = StandInServer.fail(404, "群聊不存在或你已不在群中")

    imHandle("im_group_create.php") { user, params ->
        val name = params.str("group_name").orEmpty().trim()
        if (name.isEmpty()) return@imHandle StandInServer.fail(400, "请输入群名称")
        val uids = params.str("member_uids").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        if (uids.any { users.byUid(it) == null }) return@imHandle StandInServer.fail(404, "用户不存在")
        val group = contacts.createGroup(user, name, uids)
        StandInServer.ok(mapOf("group_id" to group.groupId, "session_id" to group.sessionId, "group_name" to name))
    }
    imHandle("im_group_info.php") { user, params ->
        val group = groupOf(user, params) ?: return@imHandle notMember()
        StandInServer.ok(contacts.groupRow(user.uid, group))
    }
    imHandle("im_group_members.php") { user, params ->
        val group = groupOf(user, params) ?: return@imHandle notMember()
        val page = (params.int("page") ?: 1).coerceAtLeast(1)
        val size = (params.int("page_size") ?: 50).coerceAtLeast(1)
        val members = contacts.sessionOf(group).members.toList()
            .sortedWith(compareByDescending<String> { contacts.roleOf(group, it) }.thenBy { group.joinTimes[it] ?: 0L })
        StandInServer.ok(mapOf(
            "list" to members.drop((page - 1) * size).take(size).map { contacts.memberRow(group, it) },
            "total" to members.size,
        ))
    }
    imHandle("im_group_update.php") { user, params ->
        val group = groupOf(user, params) ?: return@imHandle notMember()
        if (contacts.roleOf(group, user.uid) < 2) return@imHandle StandInServer.fail(403, "仅群主或管理员可修改群信息")
        params.str("group_name")?.trim()?.let {
            if (it.isEmpty()) return@imHandle StandInServer.fail(400, "群名称不能为空")
            contacts.sessionOf(group).groupName = it
        }
        params.str("notice")?.let { group.notice = it }
        params.str("group_avatar_file_id")?.let { group.avatarFileId = it }
        StandInServer.ok(contacts.groupRow(user.uid, group))
    }
    imHandle("im_group_setting.php") { user, params ->
        val group = groupOf(user, params) ?: return@imHandle notMember()
        if (contacts.roleOf(group, user.uid) < 2) return@imHandle StandInServer.fail(403, "仅群主或管理员可修改群设置")
        params.int("join_type")?.let { group.joinType = it }
        params.int("invite_permission")?.let { group.invitePermission = it }
        StandInServer.ok(contacts.groupRow(user.uid, group))
    }
    imHandle("im_group_nickname.php") { user, params ->
        val group = groupOf(user, params) ?: return@imHandle notMember()
        group.nicknames[user.uid] = params.str("group_nickname").orEmpty().trim()
        StandInServer.ok(contacts.memberRow(group, user.uid))
    }
    imHandle("im_group_kick.php") { user, params ->
        val group = groupOf(user, params) ?: return@imHandle notMember()
        val target = params.str("target_uid").orEmpty()
        val targetRole = contacts.roleOf(group, target)
        when {
            targetRole == 0 -> StandInServer.fail(404, "该用户不在群中")
            target == user.uid -> StandInServer.fail(400, "不能移出自己")
            contacts.roleOf(group, user.uid) <= targetRole -> StandInServer.fail(403, "当前角色无权管理该成员")
            else -> {
                contacts.removeMember(group, target)
                StandInServer.ok(mapOf("group_id" to group.groupId, "target_uid" to target))
            }
        }
    }
    imHandle("im_group_role.php") { user, params ->
        val group = groupOf(user, params) ?: return@imHandle notMember()
        val target = params.str("target_uid").orEmpty()
        val targetRole = contacts.roleOf(group, target)
        val newRole = when (params.str("action")) {
            "set_admin" -> 2
            "remove_admin" -> 1
            else -> return@imHandle StandInServer.fail(400, "未知操作")
        }
        when {
            contacts.roleOf(group, user.uid) != 3 -> StandInServer.fail(403, "仅群主可设置管理员")
            targetRole == 0 -> StandInServer.fail(404, "该用户不在群中")
            targetRole == 3 -> StandInServer.fail(400, "不能修改群主的角色")
            else -> {
                group.roles[target] = newRole
                StandInServer.ok(contacts.memberRow(group, target))
            }
        }
    }
    imHandle("im_group_transfer.php") { user, params ->
        val group = groupOf(user, params) ?: return@imHandle notMember()
        val target = params.str("target_uid").orEmpty()
        when {
            contacts.roleOf(group, user.uid) != 3 -> StandInServer.fail(403, "仅群主可转让群")
            target == user.uid || contacts.roleOf(group, target) == 0 -> StandInServer.fail(404, "该用户不在群中")
            else -> {
                group.roles[target] = 3
                group.roles[user.uid] = 1
                group.ownerUid = target
                StandInServer.ok(contacts.groupRow(user.uid, group))
            }
        }
    }
    imHandle("im_group_quit.php") { user, params ->
        val group = groupOf(user, params) ?: return@imHandle notMember()
        if (contacts.roleOf(group, user.uid) == 3) return@imHandle StandInServer.fail(400, "群主请先转让群主或解散群聊")
        contacts.removeMember(group, user.uid)
        StandInServer.ok(mapOf("group_id" to group.groupId))
    }
    imHandle("im_group_dissolve.php") { user, params ->
        val group = groupOf(user, params) ?: return@imHandle notMember()
        if (contacts.roleOf(group, user.uid) != 3) return@imHandle StandInServer.fail(403, "仅群主可解散群聊")
        group.status = 2
        contacts.sessionOf(group).members.toList().forEach { contacts.removeMember(group, it) }
        StandInServer.ok(mapOf("group_id" to group.groupId))
    }
}
