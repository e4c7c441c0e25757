/*
 * Renders one content block of a book circle post inside a lazy list. It first checks whether the
 * item scope or the index changed, and skips the row when neither did and the composer is
 * skipping. Otherwise it looks up the block, remembers a reader callback built from the two
 * navigation lambdas and passes both to ContentBlockRenderer. The remembered slot is read by
 * position, so the order of steps inside the group must stay the same on every composition.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * invoke reads these fields for whatever index it is given; only items is indexed, and the rest go
 * to the renderer or into the remembered callback.
 */
internal class BookCirclePostBlockItemContent(
    private val items: List<ContentBlock>,
    private val mediaPreviewController: BbsMediaPreviewController,
    private val onNavigateToReader: (bookId: Long, postId: String, env: String) -> Unit,
    private val onNavigateToBookDetail: (bookId: Long) -> Unit,
    private val onNavigateToPostDetail: (postId: String) -> Unit
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Suppress("KotlinRedundantDiagnosticSuppress", "UNCHECKED_CAST")
    override fun invoke(
        `$this$items`: LazyItemScope,
        `index`: Int,
        composer: Composer,
        `$changed`: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var `$dirty` = `$changed`
        // When bits 0x6 of $changed are clear, the caller gave no hint about the scope, so the
        // composer is asked and the result is recorded as 0x4 (changed) or 0x2 (unchanged).
        if (`$changed` and 0x6 == 0) {
            `$dirty` = `$dirty` or if (composer.changed(`$this$items`)) 0x4 else 0x2
        }
        if (`$changed` and 0x30 == 0) {
            // Example: with $changed = 0x80 and nothing changed, $dirty becomes 0x92 and the skip
            // test below matches. If only the index changed, $dirty is 0xA2, which masks to 0x82,
            // so the row recomposes.
            `$dirty` = `$dirty` or if (composer.changed(`index`)) 0x20 else 0x10
        }
        // Nothing changed for this item: reuse the previous composition.
        if ((`$dirty` and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                `$dirty`,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
        }
        // Throws if index is outside items, so this list must match the one the lazy list was
        // sized from.
        val block = items[`index`]
        composer.startReplaceGroup(420662878)
        // Source information for Compose tooling; it has no effect on what is drawn.
        sourceInformation(composer, "C*1131@47077L408,1128@46858L743:BookCirclePostScreens.kt#y9got")
        sourceInformationMarkerStart(composer, -1233349546, "CC(remember):BookCirclePostScreens.kt#9igjgp")
        // Uses `or` rather than `||` so that both changed() calls always run; each one reads a
        // slot, and skipping one would shift every slot read after it.
        val readerInvalid = composer.changed(onNavigateToReader) or composer.changed(onNavigateToBookDetail)
        var readerCallback = composer.rememberedValue()
        // The slot is Empty on first composition. After that, the callback is rebuilt only when
        // either navigation lambda changed, and the renderer otherwise sees the same instance.
        if (readerInvalid || readerCallback === Composer.Empty) {
            readerCallback = BookCirclePostBlockRenderCallback(onNavigateToReader, onNavigateToBookDetail)
            composer.updateRememberedValue(readerCallback)
        }
        sourceInformationMarkerEnd(composer)
        // The remembered slot is typed Any?, so it is cast back to a function type, and the
        // @Suppress covers that cast. changed = 0 leaves ContentBlockRenderer to compare its own
        // arguments.
        ContentBlockRenderer(
            block = block,
            mediaPreviewController = mediaPreviewController,
            onNavigateToReader = readerCallback as (Long, String, String) -> Unit,
            onNavigateToPostDetail = onNavigateToPostDetail,
            composer = composer,
            changed = 0
        )
        // Closes the group opened before the lookup; every path past the skip check must reach it.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
