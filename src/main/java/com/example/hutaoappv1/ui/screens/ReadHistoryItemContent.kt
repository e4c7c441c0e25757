/*
 * Renders one read-history entry inside an animated-visibility scope, showing either a batch
 * selection row or a swipe-to-delete row depending on the shared batch-mode flag. Each row's click
 * callbacks are small callback objects (ToggleSelectClick, RevealClick, HideRevealClick,
 * DeleteClick, NavigateClick). These are cached in the composer's remembered slots and rebuilt
 * only when the inputs they are keyed on change. The selection, revealed-articleId, deleting-key
 * and history-list state holders are handed to those objects, so every row reads and writes the
 * same screen-level state. Because the reveal state is a single int, at most one articleId is
 * revealed at a time.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope

// 单条阅读记录的内容: 批量模式显示选择行, 否则显示可滑动删除的行
internal class ReadHistoryItemContent(
    private val item: ReadHistoryItem,
    private val haptic: HapticFeedback,
    private val scope: CoroutineScope,
    private val context: Context,
    private val prefs: SharedPreferences,
    private val gson: Gson,
    private val onNavigateToReader: (Int, Int, String) -> Unit,
    private val isBatchModeState: MutableState<Boolean>,
    private val selectedKeysState: MutableState<Set<String>>,
    private val revealedArticleIdState: MutableIntState,
    private val deletingKeysState: MutableState<Set<String>>,
    private val historyListState: MutableState<List<ReadHistoryItem>>
) : (AnimatedVisibilityScope, Composer, Int) -> Unit {
    /**
     * The changed bits are only forwarded to tracing; both child rows are called with $changed 0,
     * so no knowledge about unchanged parameters is passed down.
     */
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C:ReadHistoryScreen.kt#y9got")
        // Trace events are emitted only while a trace is running, and the traceEventEnd at the
        // bottom is guarded by the same check.
        if (isTraceInProgress()) {
            traceEventStart(
                -1454536992,
                changed,
                -1,
                "com.example.hutaoappv1.ui.screens.ReadHistoryScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ReadHistoryScreen.kt:263)"
            )
        }
        // 如果是批量模式, 就显示批量选择行
        if (isBatchModeState.value) {
            // Each branch opens its own replaceable group, so toggling batch mode discards the
            // other branch's remembered callbacks instead of reusing their slots.
            composer.startReplaceGroup(-186407964)
            sourceInformation(composer, "267@12445L355,264@12240L598")
            val item1 = item
            // 该项目是否在选中列表中
            val isSelected = selectedKeysState.value.contains(item.uniqueKey)
            sourceInformationMarkerStart(composer, -1945668349, "CC(remember):ReadHistoryScreen.kt#9igjgp")
            // The toggle callback is rebuilt only when item or haptic changes; otherwise the
            // stored instance is reused, still holding the selectedKeysState it was built with.
            val invalid = composer.changed(item) or composer.changedInstance(haptic)
            // 切换选中状态的点击回调
            val value = haptic
            val value_1 = selectedKeysState
            var rememberedValue = composer.rememberedValue()
            // Composer.Empty marks a slot that was never written, so the first composition always
            // creates the callback.
            if (invalid || rememberedValue == Composer.Companion.Empty) {
                rememberedValue = ToggleSelectClick(item1, value, value_1)
                composer.updateRememberedValue(rememberedValue)
            }
            val onLongClick = rememberedValue as () -> Unit
            sourceInformationMarkerEnd(composer)
            // isSelected is read from the current set on each composition, so a change to
            // selectedKeysState gives this row a fresh flag while the callback stays cached.
            BatchSelectRow(
                item = item,
                isSelected = isSelected,
                onToggleSelect = onLongClick,
                composer = composer,
                `$changed` = 0
            )
            composer.endReplaceGroup()
        } else {
            // Four callbacks are remembered here, and they must be requested in the same order on
            // every composition, because each rememberedValue call reads the next slot.
            composer.startReplaceGroup(-185730087)
            sourceInformation(composer, "277@13128L271,281@13450L67,282@13570L22,283@13644L67,274@12916L833")
            val item2 = item
            // 判断 articleId 是否相同来判断该项是否处于展开状态
            val showImage = revealedArticleIdState.intValue == item.articleId
            sourceInformationMarkerStart(composer, -1945646577, "CC(remember):ReadHistoryScreen.kt#9igjgp")
            // This callback is keyed on item and haptic only; revealedArticleIdState is taken from
            // the composition that built it.
            var isInvalid = composer.changed(item) or composer.changedInstance(haptic)
            // 展开该项并触发震动
            val item_1 = item
            val haptic_1 = haptic
            val revealedArticleIdState_1 = revealedArticleIdState
            var rememberedValue_1 = composer.rememberedValue()
            if (isInvalid || rememberedValue_1 == Composer.Companion.Empty) {
                rememberedValue_1 = RevealClick(item_1, haptic_1, revealedArticleIdState_1)
                composer.updateRememberedValue(rememberedValue_1)
            }
            val onReveal = rememberedValue_1 as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -1945636477, "CC(remember):ReadHistoryScreen.kt#9igjgp")
            // Hiding gives no haptic feedback, so this callback is keyed on item alone.
            isInvalid = composer.changed(item)
            // 收起该项的展开状态
            val item_2 = item
            val revealedArticleIdState_ = revealedArticleIdState
            var rememberedValue_2 = composer.rememberedValue()
            if (isInvalid || rememberedValue_2 === Composer.Companion.Empty) {
                rememberedValue_2 = HideRevealClick(item_2, revealedArticleIdState_)
                composer.updateRememberedValue(rememberedValue_2)
            }
            val onHide = rememberedValue_2 as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -1945632682, "CC(remember):ReadHistoryScreen.kt#9igjgp")
            // The delete callback is keyed on haptic, scope, context, prefs, gson and item; the
            // three state holders are not part of the key.
            isInvalid = (composer.changedInstance(haptic) or composer.changedInstance(scope) or composer.changedInstance(context)) or
                    composer.changedInstance(prefs)
            isInvalid = (isInvalid or composer.changedInstance(gson)) or composer.changed(item)
            // 实现删除功能
            val item_3 = item
            val haptic_2 = haptic
            val scope_ = scope
            val deletingKeysState_ = deletingKeysState
            val context_ = context
            val prefs_ = prefs
            val gson_ = gson
            val historyListState_ = historyListState
            val revealedArticleIdState_2 = revealedArticleIdState
            var rememberedValue_3 = composer.rememberedValue()
            if (isInvalid || rememberedValue_3 === Composer.Companion.Empty) {
                rememberedValue_3 = DeleteClick(
                    item_3,
                    haptic_2,
                    scope_,
                    deletingKeysState_,
                    context_,
                    prefs_,
                    gson_,
                    historyListState_,
                    revealedArticleIdState_2
                )
                composer.updateRememberedValue(rememberedValue_3)
            }
            val onDelete = rememberedValue_3 as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -1945630269, "CC(remember):ReadHistoryScreen.kt#9igjgp")
            // The navigation function and item are compared with changed, which tests equality
            // rather than instance identity.
            isInvalid = composer.changed(onNavigateToReader) or composer.changed(item)
            // 实现导航到阅读界面
            val function = onNavigateToReader
            val item_4 = item
            var rememberedValue_4 = composer.rememberedValue()
            if (isInvalid || rememberedValue_4 === Composer.Companion.Empty) {
                rememberedValue_4 = NavigateClick(function, item_4)
                composer.updateRememberedValue(rememberedValue_4)
            }
            val onNavigate = rememberedValue_4 as () -> Unit
            sourceInformationMarkerEnd(composer)
            // The row gets the four cached callbacks plus showImage, which is recomputed whenever
            // revealedArticleIdState changes.
            SwipeToDeleteRow(
                item = item2,
                showImage = showImage,
                onReveal = onReveal,
                onHide = onHide,
                onDelete = onDelete,
                onNavigate = onNavigate,
                composer = composer,
                `$changed` = 0
            )
            // This closes the group opened for the non-batch branch, so the group is ended before
            // tracing stops.
            composer.endReplaceGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
