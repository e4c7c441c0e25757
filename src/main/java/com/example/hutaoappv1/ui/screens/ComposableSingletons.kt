/*
 * Holds ready-made composable lambdas for the book circle post screens. They cover list footers
 * and spacers, menu and button labels, dialog titles and messages, and text-field placeholders.
 * Each property is built once, on first use of the object, by composableLambdaInstance with an Int
 * key and false. It is then cast to a FunctionN whose last two parameters are the Composer and an
 * Int of change flags, which is how Compose invokes a composable lambda. LazyItemScope entries fit
 * lazy list item slots, RowScope entries fit row-shaped content slots such as buttons, and the
 * plain Function2 entries fit slots without a receiver such as dialog titles and placeholders.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* =========================
 * Shared composable lambdas used by the book circle post screens
 * ========================= */

@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$BookCirclePostScreensKt` {
    /**
     * List footer that calls FooterLoadingCard and ignores its LazyItemScope receiver, as every
     * list entry here does. The key 1348629000, like each key in this object, differs from all the
     * others.
     */
    internal val postListLoadingFooter: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        1348629000, false, @Composable { _: LazyItemScope ->
            FooterLoadingCard()
            // The trailing Unit fixes the lambda's result as Unit whatever the call above returns,
            // matching the Unit in the cast type; every entry ends this way.
            Unit
        }
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * End-of-list footer for the post list; it only delegates to EndOfListFooter.
     */
    internal val postListEndFooter: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        176343818, false, @Composable { _: LazyItemScope ->
            EndOfListFooter()
            Unit
        }
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * An 8 dp vertical gap, emitted as its own lazy item rather than as padding on the posts.
     */
    internal val postListItemGap: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        1204081262, false, @Composable { _: LazyItemScope ->
            Spacer(
                modifier = Modifier.height(8.dp),
            )
            Unit
        }
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * "Delete post" menu label at 16 sp. The packed ARGB Long passed to Color is shared by the
     * hide, official hide and report labels below, so a colour change must be made in all four.
     */
    internal val postMenuDeleteText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1093492970, false, @Composable { _: RowScope ->
            Text(
                text = "删除帖子",
                color = Color(4293348412L),
                fontSize = 16.sp,
            )
            Unit
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * "Hide post" label, styled the same as the delete label.
     */
    internal val postMenuHideText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        509326468, false, @Composable { _: RowScope ->
            Text(
                text = "隐藏帖子",
                color = Color(4293348412L),
                fontSize = 16.sp,
            )
            Unit
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * "Officially hide post" label, a separate entry from the plain hide label, with the same
     * style.
     */
    internal val postMenuOfficialHideText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -522134749, false, @Composable { _: RowScope ->
            Text(
                text = "官方隐藏帖子",
                color = Color(4293348412L),
                fontSize = 16.sp,
            )
            Unit
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * "Report post" label, styled the same as the other three post actions.
     */
    internal val postMenuReportText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1922423202, false, @Composable { _: RowScope ->
            Text(
                text = "举报帖子",
                color = Color(4293348412L),
                fontSize = 16.sp,
            )
            Unit
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * "Cancel" label with default Text styling, unlike the four coloured action labels above it.
     */
    internal val postMenuCancelText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -798048850, false, @Composable { _: RowScope ->
            Text(text = "取消")
            Unit
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Dialog title without a receiver; it reuses the "delete post" wording from the menu label but
     * with no colour or size.
     */
    internal val deletePostDialogTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
        855586505, false, @Composable {
            Text(text = "删除帖子")
            Unit
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * Warns that the post will leave the list and can no longer be viewed, and asks the user to
     * confirm.
     */
    internal val deletePostDialogMessage: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1100560408, false, @Composable {
            Text("删除后帖子会从列表中移除，且无法继续查看，确定继续吗？")
            Unit
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * "Discard changes" label, coloured with the same Long as deleteMenuItemText rather than the
     * post menu colour.
     */
    internal val discardChangesButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1121353651, false, @Composable { _: RowScope ->
            Text(
                text = "放弃修改",
                color = Color(4290787627L),
            )
            Unit
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * "Keep editing" label in default style, the counterpart to the discard button.
     */
    internal val keepEditingButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1670515339, false, @Composable { _: RowScope ->
            Text(text = "继续编辑")
            Unit
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Title for the dialog that asks whether to abandon the current edit.
     */
    internal val discardEditDialogTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1687418970, false, @Composable {
            Text(text = "放弃本次编辑")
            Unit
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * States that the changes are unsaved and asks whether to go back anyway.
     */
    internal val discardEditDialogMessage: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1855999173, false, @Composable {
            Text("当前修改尚未保存，确定直接返回吗？")
            Unit
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * Title placeholder that mentions a 200-character limit. It is display text only; nothing in
     * this object enforces the limit.
     */
    internal val postTitlePlaceholder: Function2<Composer, Int, Unit> = composableLambdaInstance(
        486123840, false, @Composable {
            Text(text = "输入帖子标题，最多 200 字")
            Unit
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * Placeholder marking the edit note as optional, a short summary of what changed.
     */
    internal val editNotePlaceholder: Function2<Composer, Int, Unit> = composableLambdaInstance(
        369889051, false, @Composable {
            Text(text = "选填，简单说明本次修改了什么")
            Unit
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * Empty-state card with "this floor has no more replies yet". The 16 dp horizontal and 8 dp
     * vertical padding is passed to SimpleEmptyCard as its modifier.
     */
    internal val floorRepliesListEmptyCard: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        1049984498, false, @Composable { _: LazyItemScope ->
            SimpleEmptyCard(
                "当前楼层还没有更多回复",
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
            Unit
        }
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Loading footer for the floor replies list; its content matches postListLoadingFooter, but it
     * keeps its own key and instance.
     */
    internal val floorRepliesListLoadingFooter: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        1217720105, false, @Composable { _: LazyItemScope ->
            FooterLoadingCard()
            Unit
        }
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val floorRepliesListEndFooter: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        1105811883, false, @Composable { _: LazyItemScope ->
            EndOfListFooter()
            Unit
        }
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * A 20 dp bottom gap, larger than the 8 dp gap between posts.
     */
    internal val floorRepliesListBottomGap: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        1332762318, false, @Composable { _: LazyItemScope ->
            Spacer(
                modifier = Modifier.height(20.dp),
            )
            Unit
        }
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Same text and padding as floorRepliesListEmptyCard, kept as a separate entry with its own
     * key for the other floor replies list.
     */
    internal val otherFloorRepliesListEmptyCard: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        599563275, false, @Composable { _: LazyItemScope ->
            SimpleEmptyCard(
                "当前楼层还没有更多回复",
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
            Unit
        }
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Loading footer for the other floor replies list, matching the two loading footers above.
     */
    internal val otherFloorRepliesListLoadingFooter: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -1597798590, false, @Composable { _: LazyItemScope ->
            FooterLoadingCard()
            Unit
        }
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val otherFloorRepliesListEndFooter: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        223452612, false, @Composable { _: LazyItemScope ->
            EndOfListFooter()
            Unit
        }
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * "Reply" item as a Function2 with no receiver, unlike the RowScope button labels.
     */
    internal val replyMenuItemText: Function2<Composer, Int, Unit> = composableLambdaInstance(
        347322220, false, @Composable {
            Text(text = "回复")
            Unit
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * "Delete" item coloured with the same Long as the discard-changes button, which sets it apart
     * from the reply and report items.
     */
    internal val deleteMenuItemText: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -518082544, false, @Composable {
            Text(
                text = "删除",
                color = Color(4290787627L),
            )
            Unit
        }
    ) as Function2<Composer, Int, Unit>

    internal val reportMenuItemText: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -610636817, false, @Composable {
            Text(text = "举报")
            Unit
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * Confirm button label for the delete-reply dialog, in default style rather than the coloured
     * menu style.
     */
    internal val deleteReplyConfirmButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -965136043, false, @Composable { _: RowScope ->
            Text(text = "删除")
            Unit
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val deleteReplyCancelButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -554525677, false, @Composable { _: RowScope ->
            Text(text = "取消")
            Unit
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Title of the delete-reply dialog.
     */
    internal val deleteReplyDialogTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
        759818862, false, @Composable {
            Text(text = "删除回复")
            Unit
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * Warns that the reply's child replies may be removed with it.
     */
    internal val deleteReplyDialogMessage: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1182359603, false, @Composable {
            Text("删除后该回复及其子回复可能一起移除，确定继续吗？")
            Unit
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * Submit button label for the report form.
     */
    internal val reportSubmitButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        338117351, false, @Composable { _: RowScope ->
            Text(text = "提交")
            Unit
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val reportCancelButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1737070953, false, @Composable { _: RowScope ->
            Text(text = "取消")
            Unit
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Report reason placeholder that mentions a 255-character limit, as display text only.
     */
    internal val reportReasonPlaceholder: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1375570334, false, @Composable {
            Text(text = "补充举报原因，最多255字")
            Unit
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * Confirm label for the image resize dialog; this one passes the text positionally.
     */
    internal val resizeImageConfirmButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        876237962, false, @Composable { _: RowScope ->
            Text("确定")
            Unit
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val resizeImageCancelButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1543619852, false, @Composable { _: RowScope ->
            Text(text = "取消")
            Unit
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The only entry here with bold text.
     */
    internal val resizeImageDialogTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -836572463, false, @Composable {
            Text(text = "调整图片大小", fontWeight = FontWeight.Bold)
            Unit
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * Content placeholder at 14 sp, smaller than the 16 sp menu labels.
     */
    internal val textContentPlaceholder: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1009694782, false, @Composable {
            Text(text = "输入文字内容...", fontSize = 14.sp)
            Unit
        }
    ) as Function2<Composer, Int, Unit>
}
