/*
 * Renders one row of the reply list. It takes the reply at the given index and works out which
 * nickname that reply answers. It keeps a remembered long-press callback that selects the reply in
 * the view model. It then hands these values and the three colors to ReplyChildItem. The callback
 * is rebuilt only when the view model instance or the item changes, so onLongPress stays stable
 * across recompositions.
 */
package com.example.hutaoappv1.ui.reader.comment

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

// Reply item composable — renders a single CommentItem row
class ReplyBottomSheetItemContent(
    private val items: List<CommentItem>,
    private val targetInlined: CommentItem,
    private val vmInlined: CommentViewModel,
    private val textColor: Long,
    private val subTextColor: Long,
    private val bgColor: Long
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
        composer: Composer,
        i1: Int
    ) {
        var i1 = i1
        var s: String? = null
        // Bits 1–2 of i1 record whether scope changed; when neither bit is set yet, the composer
        // is asked, and 4 (changed) or 2 (unchanged) is stored.
        if ((i1 and 6) == 0) {
            i1 = i1 or (if (composer.changed(scope)) 4 else 2)
        }
        // Bits 4–5 do the same for the index: 32 if it changed, 16 if not.
        if ((i1 and 0x30) == 0) {
            i1 = i1 or (if (composer.changed(i)) 32 else 16)
        }
        // The test passes only when bit 0 is clear and bits 1, 4 and 7 are set. For example, an
        // unchanged scope and index give 2 | 16 = 0x12, so bit 0x80 must also arrive set. If the
        // composer is skipping, the whole row is then left as it was.
        if ((i1 and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        val item = items[i]
        // Resolve the nickname of the comment being replied to:
        // 1. No parentId, or parentId is the target comment → null
        // 2. Otherwise the parent reply's nickname from vm.replies
        // 3. Parent not found or without nickname → the target comment's nickname
        val parentIdLocal = item.parentId
        s = if (parentIdLocal != null && parentIdLocal != targetInlined.commentId) {
            val replyNickname =
                vmInlined.replies.firstOrNull { it.commentId == parentIdLocal }?.nickname
            replyNickname ?: targetInlined.nickname
        } else {
            null
        }
        // A non-short-circuit "or" runs both checks, so the composer records both inputs for the
        // next comparison.
        val changed = composer.changedInstance(vmInlined) or composer.changed(item)
        var rememberedValue = composer.rememberedValue()
        // An empty slot means first composition, so a lambda is stored then as well as on change.
        if (changed || rememberedValue == Composer.Empty) {
            val replyVm = vmInlined;
            rememberedValue = Function0@{ replyVm.selectReplyChild(item); }
            composer.updateRememberedValue(rememberedValue)
        }
        // Passing changed = 0 gives no stability hints, so ReplyChildItem checks its own
        // arguments.
        ReplyChildItem(
            reply = item,
            textColor = textColor,
            subTextColor = subTextColor,
            bgColor = bgColor,
            vm = vmInlined,
            onLongPress = rememberedValue as Function0<Unit>,
            replyToNickname = s,
            composer = composer,
            changed = 0,
            default = 0
        )
    }
}
