/*
 * Holds a fixed set of composable lambdas. Each is built once by composableLambdaInstance with its
 * own integer key and kept as a field, so callers can pass the same instance as a slot instead of
 * creating a new lambda on every recomposition. Most fields wrap plain Icon or Text content; a few
 * call SettingValueRow, SettingCard or QuickAction. Each is cast to the function type its slot
 * expects: no receiver for titles, dialog text and icons, RowScope for option and confirm or
 * cancel labels, ColumnScope for card content, and LazyItemScope or LazyGridItemScope for list and
 * grid items. No field holds mutable state, and the two search-history cards are the only fields
 * that read other fields.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.ui.theme.TextHint
import com.example.hutaoappv1.ui.theme.TextPrimary
import com.example.hutaoappv1.ui.theme.TextSecondary

/**
 * Kotlin initializes these fields once, on first access to the object, in declaration order; a
 * lambda body runs only when a composition invokes it.
 */
internal object `ComposableSingletons$MessagesScreenKt` {
    /**
     * The first argument is the key that identifies this instance to the runtime, and every key in
     * this object differs from the others. The false flag leaves the instance untracked, which
     * fits bodies like these that capture no changing values.
     */
    internal val newMessageIcon = composableLambdaInstance(
        721045269,
        false,
    ) @Composable {
        // Add glyph with the description 新建消息 (new message), tinted TextPrimary; unlike
        // moreButtonIcon, it sets no size, so Icon's default size applies.
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = "新建消息",
            tint = TextPrimary,
        )
    } as @Composable () -> Unit

    /**
     * MoreHoriz glyph described as 聊天设置 (chat settings), in the same TextPrimary tint as the icon
     * above.
     */
    internal val chatSettingsIcon = composableLambdaInstance(
        -1015882929,
        false,
    ) @Composable {
        Icon(
            imageVector = Icons.Filled.MoreHoriz,
            contentDescription = "聊天设置",
            tint = TextPrimary,
        )
    } as @Composable () -> Unit

    /**
     * The body takes RowScope as an explicit, ignored parameter, and the cast turns it into a
     * RowScope extension, the shape Row-based content slots accept. Every RowScope field below
     * follows the same pattern. 合并转发 means merge and forward.
     */
    internal val mergeForwardLabel = composableLambdaInstance(
        453153830,
        false,
    ) @Composable { _: RowScope ->
        Text(text = "合并转发")
    } as @Composable RowScope.() -> Unit

    /**
     * 保存图片 (save image) in TextPrimary pairs with the 取消 entry below in TextHint, both at 16.sp,
     * so the cancel choice reads dimmer than the action.
     */
    internal val saveImageOption = composableLambdaInstance(
        -1543848397,
        false,
    ) @Composable { _: RowScope ->
        Text("保存图片", color = TextPrimary, fontSize = 16.sp)
    } as @Composable RowScope.() -> Unit

    internal val cancelSaveImageOption = composableLambdaInstance(
        2121042474,
        false,
    ) @Composable { _: RowScope ->
        Text("取消", color = TextHint, fontSize = 16.sp)
    } as @Composable RowScope.() -> Unit

    /**
     * Video counterpart of the image pair, with the same colors and sizes; it is a separate
     * instance under its own key.
     */
    internal val saveVideoOption = composableLambdaInstance(
        -1758677550,
        false,
    ) @Composable { _: RowScope ->
        Text("保存视频", color = TextPrimary, fontSize = 16.sp)
    } as @Composable RowScope.() -> Unit

    internal val cancelSaveVideoOption = composableLambdaInstance(
        1906213321,
        false,
    ) @Composable { _: RowScope ->
        Text("取消", color = TextHint, fontSize = 16.sp)
    } as @Composable RowScope.() -> Unit

    @Suppress("unused")
    internal val emptyForwardConfirmButton = composableLambdaInstance(
        -1989787085,
        false,
    ) @Composable {
    } as @Composable () -> Unit

    /**
     * Cancel label kept apart from mergeForwardLabel, so each of the two slots has its own
     * instance.
     */
    internal val cancelForwardLabel = composableLambdaInstance(
        -1120307982,
        false,
    ) @Composable { _: RowScope ->
        Text(text = "取消")
    } as @Composable RowScope.() -> Unit

    /**
     * ColumnScope content holding one SettingValueRow with the Search icon and 查找聊天记录 (search chat
     * history); groupSearchChatHistoryCard hands it to SettingCard.
     */
    internal val groupSearchChatHistoryRow = composableLambdaInstance(
        491981986,
        false,
    ) @Composable { _: ColumnScope ->
        SettingValueRow(Icons.Filled.Search, "查找聊天记录")
    } as @Composable ColumnScope.() -> Unit

    /**
     * groupSearchChatHistoryRow is read only inside the body, so the field is already set when the
     * card composes. Horizontal padding of 12.dp insets the card within its list item.
     */
    internal val groupSearchChatHistoryCard = composableLambdaInstance(
        -1033030906,
        false,
    ) @Composable { _: LazyItemScope ->
        SettingCard(Modifier.padding(horizontal = 12.dp), groupSearchChatHistoryRow)
    } as @Composable LazyItemScope.() -> Unit

    /**
     * Confirm and cancel labels that go with the leave-group dialog title and text further down.
     */
    internal val confirmLeaveGroupLabel = composableLambdaInstance(
        581341652,
        false,
    ) @Composable { _: RowScope ->
        Text(text = "确认退出")
    } as @Composable RowScope.() -> Unit

    internal val cancelLeaveGroupLabel = composableLambdaInstance(
        704623318,
        false,
    ) @Composable { _: RowScope ->
        Text(text = "取消")
    } as @Composable RowScope.() -> Unit

    internal val leaveGroupDialogTitle = composableLambdaInstance(
        -1468780069,
        false,
    ) @Composable {
        Text(text = "退出群聊")
    } as @Composable () -> Unit

    /**
     * The dialog warns that after leaving, the user stops receiving this group's messages and must
     * rejoin or reapply to join.
     */
    internal val leaveGroupDialogText = composableLambdaInstance(
        740344412,
        false,
    ) @Composable {
        Text("退出后你将不再接收该群消息，后续需重新加入或重新申请入群。")
    } as @Composable () -> Unit

    /**
     * The Row fills the width and is padded 28.dp horizontally and 22.dp vertically. SpaceEvenly
     * puts equal gaps before, between and after the three actions, and Alignment.Top lines up
     * their tops if their heights differ.
     */
    internal val quickActionsRow = composableLambdaInstance(
        -1765266555,
        false,
    ) @Composable { _: LazyItemScope ->
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 28.dp, vertical = 22.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Left-to-right order: voice (语音), video (视频), then profile (主页).
            QuickAction(Icons.Filled.Phone, "语音")
            QuickAction(Icons.Filled.Videocam, "视频")
            QuickAction(Icons.Filled.PersonOutline, "主页")
        }
    } as @Composable LazyItemScope.() -> Unit

    /**
     * Same content as groupSearchChatHistoryRow, but a separate instance with its own key, read by
     * friendSearchChatHistoryCard.
     */
    internal val friendSearchChatHistoryRow = composableLambdaInstance(
        1338316588,
        false,
    ) @Composable { _: ColumnScope ->
        SettingValueRow(Icons.Filled.Search, "查找聊天记录")
    } as @Composable ColumnScope.() -> Unit

    /**
     * Mirrors groupSearchChatHistoryCard, with the same 12.dp inset; it reads
     * friendSearchChatHistoryRow only when it composes.
     */
    internal val friendSearchChatHistoryCard = composableLambdaInstance(
        -1643398072,
        false,
    ) @Composable { _: LazyItemScope ->
        SettingCard(Modifier.padding(horizontal = 12.dp), friendSearchChatHistoryRow)
    } as @Composable LazyItemScope.() -> Unit

    /**
     * Save and cancel labels for the remark dialog, whose title and input placeholder (请输入备注名,
     * enter a remark name) follow.
     */
    internal val saveRemarkLabel = composableLambdaInstance(
        1973401530,
        false,
    ) @Composable { _: RowScope ->
        Text("保存")
    } as @Composable RowScope.() -> Unit

    internal val cancelRemarkLabel = composableLambdaInstance(
        -1910955400,
        false,
    ) @Composable { _: RowScope ->
        Text(text = "取消")
    } as @Composable RowScope.() -> Unit

    internal val remarkDialogTitle = composableLambdaInstance(
        -596610861,
        false,
    ) @Composable {
        Text(text = "设置备注")
    } as @Composable () -> Unit

    internal val remarkPlaceholder = composableLambdaInstance(
        1678502553,
        false,
    ) @Composable {
        Text(text = "请输入备注名")
    } as @Composable () -> Unit

    /**
     * Confirm and cancel labels for blocking, shown as 确认 and 取消.
     */
    internal val confirmBlockLabel = composableLambdaInstance(
        -1164492879,
        false,
    ) @Composable { _: RowScope ->
        Text(text = "确认")
    } as @Composable RowScope.() -> Unit

    internal val cancelBlockLabel = composableLambdaInstance(
        -1704922385,
        false,
    ) @Composable { _: RowScope ->
        Text(text = "取消")
    } as @Composable RowScope.() -> Unit

    /**
     * 确认删除 (confirm delete) and its cancel label go with the delete-friend dialog title and text
     * below.
     */
    internal val confirmDeleteFriendLabel = composableLambdaInstance(
        1846563250,
        false,
    ) @Composable { _: RowScope ->
        Text(text = "确认删除")
    } as @Composable RowScope.() -> Unit

    internal val cancelDeleteFriendLabel = composableLambdaInstance(
        1306133744,
        false,
    ) @Composable { _: RowScope ->
        Text(text = "取消")
    } as @Composable RowScope.() -> Unit

    internal val deleteFriendDialogTitle = composableLambdaInstance(
        1670850699,
        false,
    ) @Composable {
        Text(text = "删除好友")
    } as @Composable () -> Unit

    internal val deleteFriendDialogText = composableLambdaInstance(
        -746847702,
        false,
    ) @Composable {
        // States that deleting hides the current one-to-one conversation while its chat history is
        // kept.
        Text("删除后会隐藏当前单聊会话，但聊天记录仍会保留。")
    } as @Composable () -> Unit

    internal val moreButtonIcon = composableLambdaInstance(
        -790496005,
        false,
    ) @Composable {
        // Same Add glyph as newMessageIcon, but described as 更多 (more), fixed at 28.dp and tinted
        // TextSecondary instead of TextPrimary.
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = "更多",
            modifier = Modifier.size(28.dp),
            tint = TextSecondary,
        )
    } as @Composable () -> Unit

    /**
     * Renders 取消 in a RowScope slot; the field name repeats its key.
     */
    internal val `lambda$2041434` = composableLambdaInstance(
        2041434,
        false,
    ) @Composable { _: RowScope ->
        Text(text = "取消")
    } as @Composable RowScope.() -> Unit

    @Suppress("unused")
    internal val emptyPlaceholder = composableLambdaInstance(
        1115295449,
        false,
    ) @Composable {
    } as @Composable () -> Unit

    /**
     * 关闭 (close) label for a RowScope slot.
     */
    internal val closeLabel = composableLambdaInstance(
        -1175147590,
        false,
    ) @Composable { _: RowScope ->
        Text(text = "关闭")
    } as @Composable RowScope.() -> Unit

    /**
     * Confirm and cancel labels whose field names repeat their keys; a minus sign in a key appears
     * as an underscore in the name.
     */
    internal val `lambda$2007137375` = composableLambdaInstance(
        2007137375,
        false,
    ) @Composable { _: RowScope ->
        Text(text = "确认")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$_1949542371` = composableLambdaInstance(
        -1949542371,
        false,
    ) @Composable { _: RowScope ->
        Text(text = "取消")
    } as @Composable RowScope.() -> Unit

    /**
     * Confirm and cancel labels that go with the 移出群聊 (remove from group) dialog title below.
     */
    internal val confirmRemoveMemberLabel = composableLambdaInstance(
        -691724586,
        false,
    ) @Composable { _: RowScope ->
        Text(text = "确认")
    } as @Composable RowScope.() -> Unit

    internal val cancelRemoveMemberLabel = composableLambdaInstance(
        -2014903532,
        false,
    ) @Composable { _: RowScope ->
        Text(text = "取消")
    } as @Composable RowScope.() -> Unit

    internal val removeMemberDialogTitle = composableLambdaInstance(
        1826808111,
        false,
    ) @Composable {
        Text(text = "移出群聊")
    } as @Composable () -> Unit

    /**
     * Save and cancel labels for the 编辑群信息 (edit group info) dialog; the two no-receiver fields
     * after its title render the 群名称 (group name) and 群公告 (group announcement) captions.
     */
    internal val saveGroupInfoLabel = composableLambdaInstance(
        1891962094,
        false,
    ) @Composable { _: RowScope ->
        Text(text = "保存")
    } as @Composable RowScope.() -> Unit

    internal val cancelEditGroupInfoLabel = composableLambdaInstance(
        1735981552,
        false,
    ) @Composable { _: RowScope ->
        Text(text = "取消")
    } as @Composable RowScope.() -> Unit

    internal val editGroupInfoDialogTitle = composableLambdaInstance(
        -469010699,
        false,
    ) @Composable {
        Text(text = "编辑群信息")
    } as @Composable () -> Unit

    internal val groupNameLabel = composableLambdaInstance(
        1158806534,
        false,
    ) @Composable {
        Text(text = "群名称")
    } as @Composable () -> Unit

    internal val groupAnnouncementLabel = composableLambdaInstance(
        819874941,
        false,
    ) @Composable {
        Text(text = "群公告")
    } as @Composable () -> Unit

    /**
     * Another save and cancel pair, kept as separate instances from the group-info pair above.
     */
    internal val `lambda$_893484073` = composableLambdaInstance(
        -893484073,
        false,
    ) @Composable { _: RowScope ->
        Text(text = "保存")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$_466929575` = composableLambdaInstance(
        -466929575,
        false,
    ) @Composable { _: RowScope ->
        Text(text = "取消")
    } as @Composable RowScope.() -> Unit

    /**
     * 群设置 (group settings) title with no receiver.
     */
    internal val groupSettingsTitle = composableLambdaInstance(
        -2045605858,
        false,
    ) @Composable {
        Text("群设置")
    } as @Composable () -> Unit

    /**
     * 聊天 (chats) section header for a lazy list, in TextHint at 13.sp. Its padding is larger above
     * (14.dp) than below (8.dp).
     */
    internal val chatsSectionHeader = composableLambdaInstance(
        1657680994,
        false,
    ) @Composable { _: LazyItemScope ->
        Text(
            "聊天",
            Modifier.padding(start = 16.dp, top = 14.dp, bottom = 8.dp),
            color = TextHint,
            fontSize = 13.sp,
        )
    } as @Composable LazyItemScope.() -> Unit

    /**
     * Grid header for 最近使用 (recently used) in TextSecondary at 13.sp, with 2.dp above and below.
     */
    internal val recentEmojiHeader = composableLambdaInstance(
        -1800579149,
        false,
    ) @Composable { _: LazyGridItemScope ->
        Text("最近使用", Modifier.padding(start = 4.dp, top = 2.dp, bottom = 2.dp), color = TextSecondary, fontSize = 13.sp)
    } as @Composable LazyGridItemScope.() -> Unit

    /**
     * Grid header for 所有表情 (all emoji). Its top padding is 6.dp instead of 2.dp, which leaves
     * extra space between it and the grid content above.
     */
    internal val allEmojiHeader = composableLambdaInstance(
        34068782,
        false,
    ) @Composable { _: LazyGridItemScope ->
        Text("所有表情", Modifier.padding(start = 4.dp, top = 6.dp, bottom = 2.dp), color = TextSecondary, fontSize = 13.sp)
    } as @Composable LazyGridItemScope.() -> Unit
}
