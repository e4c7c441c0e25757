/*
 * Renders one reply row of a lazy list inside the reply bottom sheet. For a given index it picks
 * the reply and works out which nickname the reply answers. It also remembers a click handler that
 * selects the reply in the view model, then passes all of this to ReplyChildItem. The row is
 * skipped when neither the item scope nor the index has changed.
 */
package com.example.hutaoappv1.ui.reader_v2.comment

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * The row is skipped only when the masked change flags equal 146, meaning scope and index are both
 * marked unchanged (2 and 16), and the composer is skipping. rootNickname is null for a direct
 * reply to target. For a nested reply, such as parentId 7 under a target with id 3, it takes reply
 * 7's nickname from vm.replies and falls back to the target's nickname. The click handler is
 * rebuilt only when the vm instance or the item changes.
 */
class ReplyBottomSheetItemContent(private val items: List<CommentItem>, private val target: CommentItem, private val vm: CommentViewModel, private val textColor: Long, private val subTextColor: Long, private val bgColor: Long, private val onOpenUserProfile: (Int) -> Unit) : Function4<LazyItemScope, Int, Composer, Int, Unit> { override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) { sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma"); var tmp0_dirty = changed; if ((changed and 6) == 0) tmp0_dirty = tmp0_dirty or when { composer.changed(scope) -> 4; else -> 2 }; if ((changed and 48) == 0) tmp0_dirty = tmp0_dirty or when { composer.changed(index) -> 32; else -> 16 }; if ((tmp0_dirty and 147) == 146 && composer.skipping) { composer.skipToGroupEnd(); return }; if (isTraceInProgress()) traceEventStart(-632812321, tmp0_dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"); val item = items[index]; composer.startReplaceGroup(1423159828); sourceInformation(composer, "C*775@30730L30,769@30457L445:CommentSection.kt#ipp3yz"); val rootNickname = run { val pid = item.parentId; if (pid != null && pid != target.commentId) { (vm.replies.firstOrNull { it.commentId == pid })?.nickname ?: target.nickname } else null }; sourceInformationMarkerStart(composer, 1708492345, "CC(remember):CommentSection.kt#9igjgp"); val invalid = composer.changedInstance(vm) or composer.changed(item); var onClick = composer.rememberedValue(); if (invalid || onClick === Composer.Empty) { onClick = ReplyBottomSheetSelectReply(vm, item); composer.updateRememberedValue(onClick) }; sourceInformationMarkerEnd(composer); ReplyChildItem(item = item, textColor = textColor, subTextColor = subTextColor, bgColor = bgColor, vm = vm, onClick = onClick as () -> Unit, rootNickname = rootNickname, onOpenUserProfile = onOpenUserProfile, composer = composer, changed = 0, mask0 = 0); composer.endReplaceGroup(); if (isTraceInProgress()) traceEventEnd() } }
