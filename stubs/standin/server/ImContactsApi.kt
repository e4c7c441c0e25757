/*
 * Stand-in server: the messages contacts endpoints (im_friend_*.php, im_user_search.php,
 * im_user_profile.php, im_group_*.php, im_cs_init.php, im_global_init.php). State: friend requests
 * (pending, accepted, refused), each user's side of a friendship (remark, blocked), groups with their
 * join requests, QR codes and invitations, the customer-service chats and the world channel. Accepting a request makes both sides friends and their direct session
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

/** A request to join a group that needs approval: 0 pending, 1 accepted, 2 rejected. */
class ImGroupApply(
    val applyId: Long,
    val groupId: String,
    val uid: String,
    val applyReason: String,
    val joinSource: String,
    @Volatile var status: Int = 0,
    @Volatile var handleUid: String = "",
    @Volatile var handleTime: Long = 0,
    val createTime: Long = System.currentTimeMillis(),
)

/** A group's QR code: valid until [expireTime], for [maxUses] joins (0 no limit), unless revoked. */
class ImGroupQrcode(
    val codeHash: String,
    val groupId: String,
    val creatorUid: String,
    val expireTime: Long,
    val maxUses: Int,
    @Volatile var uses: Int = 0,
    @Volatile var revoked: Boolean = false,
) {
    fun isValid() = !revoked && System.currentTimeMillis() < expireTime && (maxUses == 0 || uses < maxUses)
}

/** An invitation into a group, sent as a card to the invitee: 0 open, 1 accepted, 2 rejected. */
class ImGroupInvite(
    val ticketHash: String,
    val groupId: String,
    val inviterUid: String,
    val inviteeUid: String,
    @Volatile var status: Int = 0,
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

    private val nextGroupApplyId = AtomicLong(900)
    val groupApplies = ConcurrentHashMap<Long, ImGroupApply>()
    val qrcodes = ConcurrentHashMap<String, ImGroupQrcode>()
    val invites = ConcurrentHashMap<String, ImGroupInvite>()

    private fun newHash() = java.util.UUID.randomUUID().toString().replace("-", "")

    fun timeText(time: Long): String = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.CHINA).format(java.util.Date(time))

    /** A pending request of [uid] to join [group] (the open one, if any). */
    fun applyToGroup(group: ImGroup, uid: String, reason: String, source: String): ImGroupApply =
        groupApplies.values.firstOrNull { it.groupId == group.groupId && it.uid == uid && it.status == 0 }
            ?: ImGroupApply(nextGroupApplyId.incrementAndGet(), group.groupId, uid, reason, source).also { groupApplies[it.applyId] = it }

    /** A QR code of [group], valid for seven days. */
    fun createQrcode(group: ImGroup, creator: User, maxUses: Int = 0): ImGroupQrcode =
        ImGroupQrcode(newHash(), group.groupId, creator.uid, System.currentTimeMillis() + 7 * 86_400_000L, maxUses)
            .also { qrcodes[it.codeHash] = it }

    fun qrcodeContent(code: ImGroupQrcode) = "hutaoapp://group/join?group_id=${code.groupId}&qrcode_hash=${code.codeHash}"

    /** Invites [invitee] into [group]: a group-invite card in the direct chat of the two. */
    fun invite(group: ImGroup, inviter: User, invitee: User): ImGroupInvite {
        val invite = ImGroupInvite(newHash(), group.groupId, inviter.uid, invitee.uid)
        invites[invite.ticketHash] = invite
        val card = com.google.gson.Gson().toJson(mapOf(
            "ticket_hash" to invite.ticketHash, "group_id" to group.groupId,
            "group_name" to sessionOf(group).groupName, "inviter_name" to inviter.nickname,
        ))
        server.im.post(inviter, server.im.directSession(inviter, invitee), "group_invite", card)
        return invite
    }

    /** The customer-service chat of [user] (one each, type 4), created on first use. */
    fun csSession(user: User): ImSession {
        val session = server.im.sessions.getOrPut("cs_${user.uid}") { ImSession("cs_${user.uid}", 4, mutableListOf(user.uid), "客服") }
        server.im.membership(user.uid, session.sessionId).isDeleted = false
        return session
    }

    /** The world channel (type 3), which every user who opens it joins. */
    fun globalSession(user: User): ImSession {
        val session = server.im.sessions.getOrPut("global") { ImSession("global", 3, mutableListOf(), "世界频道") }
        synchronized(session) { if (user.uid !in session.members) session.members.add(user.uid) }
        return session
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
    fun previewRow(user: User, group: ImGroup, code: ImGroupQrcode?): Map<String, Any?> {
        val owner = users.byUid(group.ownerUid)
        return mapOf(
            "group_id" to group.groupId,
            "group_name" to contacts.sessionOf(group).groupName,
            "group_avatar" to group.avatarFileId.ifBlank { null }?.let { im.fileUrl(it) }.orEmpty(),
            "notice" to group.notice,
            "owner_uid" to group.ownerUid,
            "owner_nickname" to (owner?.nickname ?: ""),
            "owner_avatar" to (owner?.avatar ?: ""),
            "join_type" to group.joinType,
            "invite_permission" to group.invitePermission,
            "is_global" to 0,
            "member_count" to contacts.sessionOf(group).members.size,
            "is_joined" to if (contacts.roleOf(group, user.uid) > 0) 1 else 0,
            "my_role" to contacts.roleOf(group, user.uid),
            "my_group_nickname" to group.nicknames[user.uid].orEmpty(),
            "qrcode_hash" to (code?.codeHash ?: ""),
            "qrcode_valid" to if (code?.isValid() == true) 1 else 0,
            "qrcode_expire_time_text" to (code?.let { contacts.timeText(it.expireTime) } ?: ""),
            "create_time_text" to contacts.timeText(group.createTime),
        )
    }

    /** The active group a preview or join names; with a QR hash, only through a valid code of it. */
    fun joinTarget(params: Map<String, Any?>): Pair<ImGroup?, ImGroupQrcode?> {
        val hash = params.str("qrcode_hash")?.ifBlank { null }
        val code = hash?.let { contacts.qrcodes[it] }
        val groupId = params.str("group_id")?.ifBlank { null } ?: code?.groupId
        val group = groupId?.let { contacts.groups[it] }?.takeIf { it.status == 1 }
        if (hash != null && (code == null || code.groupId != group?.groupId || !code.isValid())) return null to null
        return group to code
    }

    imHandle("im_group_preview.php") { user, params ->
        val (group, code) = joinTarget(params)
        if (group == null) return@imHandle StandInServer.fail(404, "群聊不存在或二维码已失效")
        StandInServer.ok(previewRow(user, group, code))
    }
    imHandle("im_group_join.php") { user, params ->
        val (group, code) = joinTarget(params)
        if (group == null) return@imHandle StandInServer.fail(404, "群聊不存在或二维码已失效")
        val joined = mapOf("group_id" to group.groupId, "session_id" to group.sessionId, "group_name" to contacts.sessionOf(group).groupName, "status" to "joined")
        when {
            contacts.roleOf(group, user.uid) > 0 -> StandInServer.ok(joined)
            group.joinType == 1 -> {
                contacts.addMember(group, user.uid)
                code?.let { it.uses++ }
                StandInServer.ok(joined)
            }
            else -> {
                val apply = contacts.applyToGroup(group, user.uid, params.str("apply_reason").orEmpty(), params.str("join_source") ?: "search")
                StandInServer.ok(mapOf("group_id" to group.groupId, "status" to "pending", "apply_id" to apply.applyId))
            }
        }
    }
    imHandle("im_group_apply_list.php") { user, params ->
        val group = groupOf(user, params) ?: return@imHandle notMember()
        if (contacts.roleOf(group, user.uid) < 2) return@imHandle StandInServer.fail(403, "仅群主或管理员可查看入群申请")
        val page = (params.int("page") ?: 1).coerceAtLeast(1)
        val size = (params.int("page_size") ?: 20).coerceAtLeast(1)
        val all = contacts.groupApplies.values.filter { it.groupId == group.groupId }.sortedByDescending { it.applyId }
        val shown = if (params.int("show_all") == 1) all else all.filter { it.status == 0 }
        StandInServer.ok(mapOf(
            "group_id" to group.groupId,
            "list" to shown.drop((page - 1) * size).take(size).map { apply ->
                val applicant = users.byUid(apply.uid)
                mapOf(
                    "apply_id" to apply.applyId, "uid" to apply.uid, "nickname" to (applicant?.nickname ?: ""),
                    "avatar" to (applicant?.avatar ?: ""), "apply_reason" to apply.applyReason, "join_source" to apply.joinSource,
                    "status" to apply.status, "status_text" to when (apply.status) { 0 -> "待处理"; 1 -> "已同意"; else -> "已拒绝" },
                    "handle_uid" to apply.handleUid,
                    "handle_time_text" to if (apply.handleTime > 0) contacts.timeText(apply.handleTime) else "",
                    "create_time" to apply.createTime,
                )
            },
            "total" to shown.size,
            "pending_count" to all.count { it.status == 0 },
            "page" to page,
            "page_size" to size,
            "has_more" to (page * size < shown.size),
        ))
    }
    imHandle("im_group_apply_handle.php") { user, params ->
        val apply = params.long("apply_id")?.let { contacts.groupApplies[it] } ?: return@imHandle StandInServer.fail(404, "申请不存在")
        val group = contacts.groups[apply.groupId]?.takeIf { it.status == 1 } ?: return@imHandle notMember()
        val action = params.str("action")
        when {
            contacts.roleOf(group, user.uid) < 2 -> StandInServer.fail(403, "仅群主或管理员可处理入群申请")
            action != "accept" && action != "reject" -> StandInServer.fail(400, "未知操作")
            apply.status != 0 -> StandInServer.fail(400, "该申请已处理")
            else -> {
                if (action == "accept") contacts.addMember(group, apply.uid)
                apply.status = if (action == "accept") 1 else 2
                apply.handleUid = user.uid
                apply.handleTime = System.currentTimeMillis()
                StandInServer.ok(mapOf("apply_id" to apply.applyId, "status" to apply.status))
            }
        }
    }
    imHandle("im_group_invite.php") { user, params ->
        val group = groupOf(user, params) ?: return@imHandle notMember()
        if (group.invitePermission == 2 && contacts.roleOf(group, user.uid) < 2) return@imHandle StandInServer.fail(403, "仅群主或管理员可邀请")
        val uids = params.str("invite_uids").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val invitees = uids.map { users.byUid(it) ?: return@imHandle StandInServer.fail(404, "用户不存在") }
        val sent = invitees.filter { contacts.roleOf(group, it.uid) == 0 }.map { contacts.invite(group, user, it) }
        StandInServer.ok(mapOf("group_id" to group.groupId, "invited_count" to sent.size))
    }
    imHandle("im_group_invite_handle.php") { user, params ->
        val invite = params.str("ticket_hash")?.let { contacts.invites[it] }?.takeIf { it.inviteeUid == user.uid }
            ?: return@imHandle StandInServer.fail(404, "邀请不存在")
        val group = contacts.groups[invite.groupId]?.takeIf { it.status == 1 } ?: return@imHandle StandInServer.fail(404, "群聊已解散")
        val action = params.str("action")
        when {
            action != "accept" && action != "reject" -> StandInServer.fail(400, "未知操作")
            invite.status != 0 -> StandInServer.fail(400, "邀请已处理")
            else -> {
                if (action == "accept" && contacts.roleOf(group, user.uid) == 0) contacts.addMember(group, user.uid)
                invite.status = if (action == "accept") 1 else 2
                StandInServer.ok(mapOf("group_id" to group.groupId, "session_id" to group.sessionId, "status" to if (action == "accept") "joined" else "rejected"))
            }
        }
    }
    imHandle("im_group_qrcode_create.php") { user, params ->
        val group = groupOf(user, params) ?: return@imHandle notMember()
        if (group.invitePermission == 2 && contacts.roleOf(group, user.uid) < 2) return@imHandle StandInServer.fail(403, "仅群主或管理员可生成群二维码")
        val code = contacts.createQrcode(group, user, (params.int("max_uses") ?: 0).coerceAtLeast(0))
        StandInServer.ok(mapOf(
            "code_hash" to code.codeHash, "expire_time_text" to contacts.timeText(code.expireTime),
            "max_uses" to code.maxUses, "qrcode_content" to contacts.qrcodeContent(code),
        ))
    }
    imHandle("im_group_qrcode_revoke.php") { user, params ->
        val code = params.str("code_hash")?.let { contacts.qrcodes[it] } ?: return@imHandle StandInServer.fail(404, "二维码不存在")
        val group = contacts.groups[code.groupId]
        if (code.creatorUid != user.uid && (group == null || contacts.roleOf(group, user.uid) < 2)) {
            return@imHandle StandInServer.fail(403, "无权撤销该二维码")
        }
        code.revoked = true
        StandInServer.ok(mapOf("code_hash" to code.codeHash))
    }
    imHandle("im_cs_init.php") { user, _ -> StandInServer.ok(im.sessionRow(user.uid, contacts.csSession(user))) }
    imHandle("im_global_init.php") { user, _ -> StandInServer.ok(im.sessionRow(user.uid, contacts.globalSession(user))) }
    imHandle("im_group_dissolve.php") { user, params ->
        val group = groupOf(user, params) ?: return@imHandle notMember()
        if (contacts.roleOf(group, user.uid) != 3) return@imHandle StandInServer.fail(403, "仅群主可解散群聊")
        group.status = 2
        contacts.sessionOf(group).members.toList().forEach { contacts.removeMember(group, it) }
        StandInServer.ok(mapOf("group_id" to group.groupId))
    }
}
