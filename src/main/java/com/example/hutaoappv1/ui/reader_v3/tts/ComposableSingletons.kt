/*
 * Builds a fixed set of Compose content pieces (short text labels and Material icons) once, as
 * properties of one object, so callers reuse the same lambda instance each time their parent
 * composes. Each property wraps its body with composableLambdaInstance under its own integer key.
 * A caller invokes it with a Composer and a changed bit mask; the five button-label properties
 * also take a RowScope receiver, which they ignore. Every body runs the same steps in order:
 * record source information, skip to the group end when the mask and composer allow, otherwise
 * open a trace section, emit one Text or Icon, and close the trace section.
 */
package com.example.hutaoappv1.ui.reader_v3.tts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.IconKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnitKt
import androidx.compose.ui.unit.sp

/** Cached composable lambdas used by the reader TTS panel. */
internal object `ComposableSingletons$ReaderTtsPanelKt` {
  /**
   * Label content for a Row-scoped slot. It is the only label here that sets its own font size, 14
   * sp, and it is coloured LabelMain.
   */
  internal val doneButtonText: Function3<RowScope, Composer, Int, Unit> =
      ComposableLambdaKt.composableLambdaInstance(
          -2137275260,
          false,
      ) { _: RowScope, composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C249@9706L47:ReaderTtsPanel.kt#mkh4fu")
        // This is the skip rule for the Row-scoped lambdas: bit 0x01 must be clear, bit 0x10 must
        // be set and the composer must report it is skipping. For example, changed = 16 gives 16
        // and 0x11 = 16, so an unchanged call keeps its earlier output, while changed = 17 gives
        // 17 and the label is emitted again.
        if ((changed and 0x11) == 16 && composer.skipping) {
          // Leaves the group's previous content in place and also bypasses both trace calls, so no
          // trace section is opened on this path.
          composer.skipToGroupEnd()
        } else {
          // Tracing is checked here and again after the Text call, so a start is only written when
          // its matching end will be too.
          if (ComposerKt.isTraceInProgress()) {
            // The first argument is the same integer key given to composableLambdaInstance, which
            // ties this trace section to this lambda; the string names the section in the trace.
            ComposerKt.traceEventStart(-2137275260, changed, -1,
                "com.example.hutaoappv1.ui.reader_v3.tts.ComposableSingletons${'$'}ReaderTtsPanelKt.lambda${'$'}-2137275260.<anonymous> (ReaderTtsPanel.kt:249)")
          }
          // Text reads the changed and default masks to decide which arguments count as set and
          // which fall back to its own defaults. If you edit one of these arguments to a new
          // value, adjust the masks with it, or the change may have no effect.
          TextKt.Text(
              text = "完成",
              modifier = null,
              color = LabelMain,
              fontSize = 14.sp,
              fontStyle = null,
              fontWeight = null,
              fontFamily = null,
              letterSpacing = TextUnitKt.getSp(0),
              textDecoration = null,
              textAlign = null,
              lineHeight = TextUnitKt.getSp(0),
              overflow = 0,
              softWrap = false,
              maxLines = 0,
              minLines = 0,
              onTextLayout = null,
              style = null,
              composer = composer,
              changed = 3462,
              changedSecondary = 0,
              default = 131058,
          )
          // Closes the section opened above under the same condition, so an end is never written
          // without its start.
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
          }
        }
        // Both the skip branch and the draw branch reach this return, which gives the Function
        // type its Unit result.
        return@composableLambdaInstance Unit
      }

  /**
   * Title content with no receiver, typed as a Function2 that takes only the Composer and the
   * mask. Its body matches switchVoiceDialogTitle except for the text, the key and the source
   * information.
   */
  internal val regenerateAudioDialogTitle: Function2<Composer, Int, Unit> =
      ComposableLambdaKt.composableLambdaInstance(
          1036398774,
          false,
      ) { composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C403@15364L17:ReaderTtsPanel.kt#mkh4fu")
        // Lambdas with no receiver use mask 3 instead of 0x11. For example, changed = 2 gives 2
        // and 3 = 2, so the body may be skipped, while changed = 0 or 3 emits the title.
        if ((changed and 3) == 2 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1036398774, changed, -1,
                "com.example.hutaoappv1.ui.reader_v3.tts.ComposableSingletons${'$'}ReaderTtsPanelKt.lambda${'$'}1036398774.<anonymous> (ReaderTtsPanel.kt:403)")
          }
          // Only the text is set here. Because the two dialog titles are separate instances, a
          // style change made to this one does not carry over to switchVoiceDialogTitle.
          TextKt.Text(
              text = "重新生成听书音频？",
              modifier = null,
              color = Color(0L),
              fontSize = TextUnitKt.getSp(0),
              fontStyle = null,
              fontWeight = null,
              fontFamily = null,
              letterSpacing = TextUnitKt.getSp(0),
              textDecoration = null,
              textAlign = null,
              lineHeight = TextUnitKt.getSp(0),
              overflow = 0,
              softWrap = false,
              maxLines = 0,
              minLines = 0,
              onTextLayout = null,
              style = null,
              composer = composer,
              changed = 6,
              changedSecondary = 0,
              default = 131070,
          )
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
          }
        }
        return@composableLambdaInstance Unit
      }

  /**
   * Continue label for the regenerate prompt, in PrimaryRed. Its body matches
   * switchVoiceContinueButtonText except for the key and the source information, but each call
   * site still gets its own lambda and its own group.
   */
  internal val regenerateAudioContinueButtonText: Function3<RowScope, Composer, Int, Unit> =
      ComposableLambdaKt.composableLambdaInstance(
          -1120298705,
          false,
      ) { _: RowScope, composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C421@16033L30:ReaderTtsPanel.kt#mkh4fu")
        // Uses the same 0x11 skip rule as doneButtonText, since this lambda also takes a RowScope
        // receiver.
        if ((changed and 0x11) == 16 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1120298705, changed, -1,
                "com.example.hutaoappv1.ui.reader_v3.tts.ComposableSingletons${'$'}ReaderTtsPanelKt.lambda${'$'}-1120298705.<anonymous> (ReaderTtsPanel.kt:421)")
          }
          // Only the colour differs from the cancel label below: PrimaryRed here, LabelSub there.
          // The text and masks are the same as the other continue label.
          TextKt.Text(
              text = "继续",
              modifier = null,
              color = PrimaryRed,
              fontSize = TextUnitKt.getSp(0),
              fontStyle = null,
              fontWeight = null,
              fontFamily = null,
              letterSpacing = TextUnitKt.getSp(0),
              textDecoration = null,
              textAlign = null,
              lineHeight = TextUnitKt.getSp(0),
              overflow = 0,
              softWrap = false,
              maxLines = 0,
              minLines = 0,
              onTextLayout = null,
              style = null,
              composer = composer,
              changed = 390,
              changedSecondary = 0,
              default = 131066,
          )
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
          }
        }
        return@composableLambdaInstance Unit
      }

  /**
   * Cancel label for the regenerate prompt, coloured LabelSub. It pairs with
   * regenerateAudioContinueButtonText, and the two use identical masks.
   */
  internal val regenerateAudioCancelButtonText: Function3<RowScope, Composer, Int, Unit> =
      ComposableLambdaKt.composableLambdaInstance(
          1769476913,
          false,
      ) { _: RowScope, composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C434@16527L28:ReaderTtsPanel.kt#mkh4fu")
        // Skips on the same condition as the other Row-scoped labels, for example changed = 16
        // with the composer skipping.
        if ((changed and 0x11) == 16 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1769476913, changed, -1,
                "com.example.hutaoappv1.ui.reader_v3.tts.ComposableSingletons${'$'}ReaderTtsPanelKt.lambda${'$'}1769476913.<anonymous> (ReaderTtsPanel.kt:434)")
          }
          // Identical to switchVoiceCancelButtonText's call, so edit both if the cancel style
          // should stay the same across the two prompts.
          TextKt.Text(
              text = "取消",
              modifier = null,
              color = LabelSub,
              fontSize = TextUnitKt.getSp(0),
              fontStyle = null,
              fontWeight = null,
              fontFamily = null,
              letterSpacing = TextUnitKt.getSp(0),
              textDecoration = null,
              textAlign = null,
              lineHeight = TextUnitKt.getSp(0),
              overflow = 0,
              softWrap = false,
              maxLines = 0,
              minLines = 0,
              onTextLayout = null,
              style = null,
              composer = composer,
              changed = 390,
              changedSecondary = 0,
              default = 131066,
          )
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
          }
        }
        return@composableLambdaInstance Unit
      }

  /**
   * Icon content with no receiver: the SkipPrevious Material icon at 26 dp, tinted ZhTitleColor.
   * skipNextIcon differs only in the icon, the key and the source information.
   */
  internal val skipPreviousIcon: Function2<Composer, Int, Unit> =
      ComposableLambdaKt.composableLambdaInstance(
          -965822337,
          false,
      ) { composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C971@35861L210:ReaderTtsPanel.kt#mkh4fu")
        // Mask 3 applies here as well, because the lambda has no receiver.
        if ((changed and 3) == 2 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-965822337, changed, -1,
                "com.example.hutaoappv1.ui.reader_v3.tts.ComposableSingletons${'$'}ReaderTtsPanelKt.lambda${'$'}-965822337.<anonymous> (ReaderTtsPanel.kt:971)")
          }
          // The modifier sets the size, so changing the 26 dp value resizes the icon.
          // contentDescription is null, so Icon gives accessibility services no label for it.
          IconKt.Icon(
              imageVector = Icons.Filled.SkipPrevious,
              contentDescription = null,
              modifier = SizeKt.size_3ABfNKs(Modifier.Companion, Dp.constructor_impl(26f)),
              tint = ZhTitleColor,
              composer = composer,
              changed = 3504,
              default = 0,
          )
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
          }
        }
        return@composableLambdaInstance Unit
      }

  /**
   * Next-track counterpart of skipPreviousIcon, with the same size, tint and masks.
   */
  internal val skipNextIcon: Function2<Composer, Int, Unit> =
      ComposableLambdaKt.composableLambdaInstance(
          1357492264,
          false,
      ) { composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C1007@37337L206:ReaderTtsPanel.kt#mkh4fu")
        if ((changed and 3) == 2 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1357492264, changed, -1,
                "com.example.hutaoappv1.ui.reader_v3.tts.ComposableSingletons${'$'}ReaderTtsPanelKt.lambda${'$'}1357492264.<anonymous> (ReaderTtsPanel.kt:1007)")
          }
          // Keep the 26 dp size and ZhTitleColor tint in step with skipPreviousIcon if the two
          // buttons should stay matched.
          IconKt.Icon(
              imageVector = Icons.Filled.SkipNext,
              contentDescription = null,
              modifier = SizeKt.size_3ABfNKs(Modifier.Companion, Dp.constructor_impl(26f)),
              tint = ZhTitleColor,
              composer = composer,
              changed = 3504,
              default = 0,
          )
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
          }
        }
        return@composableLambdaInstance Unit
      }

  /**
   * A smaller Check icon at 16 dp, tinted PrimaryRed, the same colour used by both continue
   * labels.
   */
  internal val checkIcon: Function2<Composer, Int, Unit> =
      ComposableLambdaKt.composableLambdaInstance(
          207340116,
          false,
      ) { composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C1059@39907L321:ReaderTtsPanel.kt#mkh4fu")
        if ((changed and 3) == 2 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(207340116, changed, -1,
                "com.example.hutaoappv1.ui.reader_v3.tts.ComposableSingletons${'$'}ReaderTtsPanelKt.lambda${'$'}207340116.<anonymous> (ReaderTtsPanel.kt:1059)")
          }
          // This call passes the same changed = 3504 and default = 0 as the two skip icons; only
          // the vector, size and tint differ.
          IconKt.Icon(
              imageVector = Icons.Filled.Check,
              contentDescription = null,
              modifier = SizeKt.size_3ABfNKs(Modifier.Companion, Dp.constructor_impl(16f)),
              tint = PrimaryRed,
              composer = composer,
              changed = 3504,
              default = 0,
          )
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
          }
        }
        return@composableLambdaInstance Unit
      }

  /**
   * Title for the voice-switch prompt, built the same way as regenerateAudioDialogTitle but with
   * its own key and text.
   */
  internal val switchVoiceDialogTitle: Function2<Composer, Int, Unit> =
      ComposableLambdaKt.composableLambdaInstance(
          -129009517,
          false,
      ) { composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C1273@47323L13:ReaderTtsPanel.kt#mkh4fu")
        // The skip test is the no-receiver form: changed = 2 with a skipping composer skips, and
        // any other low-two-bit value draws.
        if ((changed and 3) == 2 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-129009517, changed, -1,
                "com.example.hutaoappv1.ui.reader_v3.tts.ComposableSingletons${'$'}ReaderTtsPanelKt.lambda${'$'}-129009517.<anonymous> (ReaderTtsPanel.kt:1273)")
          }
          // As with the regenerate title, only the text is set, and any style change must be made
          // here separately.
          TextKt.Text(
              text = "切换音色？",
              modifier = null,
              color = Color(0L),
              fontSize = TextUnitKt.getSp(0),
              fontStyle = null,
              fontWeight = null,
              fontFamily = null,
              letterSpacing = TextUnitKt.getSp(0),
              textDecoration = null,
              textAlign = null,
              lineHeight = TextUnitKt.getSp(0),
              overflow = 0,
              softWrap = false,
              maxLines = 0,
              minLines = 0,
              onTextLayout = null,
              style = null,
              composer = composer,
              changed = 6,
              changedSecondary = 0,
              default = 131070,
          )
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
          }
        }
        return@composableLambdaInstance Unit
      }

  /**
   * Continue label for the voice-switch prompt, with the same text and PrimaryRed colour as
   * regenerateAudioContinueButtonText.
   */
  internal val switchVoiceContinueButtonText: Function3<RowScope, Composer, Int, Unit> =
      ComposableLambdaKt.composableLambdaInstance(
          1753917132,
          false,
      ) { _: RowScope, composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C1291@48026L30:ReaderTtsPanel.kt#mkh4fu")
        // The same 0x11 rule applies: changed = 16 may skip, and changed = 17 redraws.
        if ((changed and 0x11) == 16 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1753917132, changed, -1,
                "com.example.hutaoappv1.ui.reader_v3.tts.ComposableSingletons${'$'}ReaderTtsPanelKt.lambda${'$'}1753917132.<anonymous> (ReaderTtsPanel.kt:1291)")
          }
          TextKt.Text(
              text = "继续",
              modifier = null,
              color = PrimaryRed,
              fontSize = TextUnitKt.getSp(0),
              fontStyle = null,
              fontWeight = null,
              fontFamily = null,
              letterSpacing = TextUnitKt.getSp(0),
              textDecoration = null,
              textAlign = null,
              lineHeight = TextUnitKt.getSp(0),
              overflow = 0,
              softWrap = false,
              maxLines = 0,
              minLines = 0,
              onTextLayout = null,
              style = null,
              composer = composer,
              changed = 390,
              changedSecondary = 0,
              default = 131066,
          )
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
          }
        }
        return@composableLambdaInstance Unit
      }

  /**
   * Cancel label for the voice-switch prompt, with the same LabelSub colour as
   * regenerateAudioCancelButtonText.
   */
  internal val switchVoiceCancelButtonText: Function3<RowScope, Composer, Int, Unit> =
      ComposableLambdaKt.composableLambdaInstance(
          -15554482,
          false,
      ) { _: RowScope, composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C1296@48211L28:ReaderTtsPanel.kt#mkh4fu")
        if ((changed and 0x11) == 16 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-15554482, changed, -1,
                "com.example.hutaoappv1.ui.reader_v3.tts.ComposableSingletons${'$'}ReaderTtsPanelKt.lambda${'$'}-15554482.<anonymous> (ReaderTtsPanel.kt:1296)")
          }
          // This is the last Text here. Its arguments and masks match the other cancel label
          // exactly, so the two prompts show identical cancel buttons.
          TextKt.Text(
              text = "取消",
              modifier = null,
              color = LabelSub,
              fontSize = TextUnitKt.getSp(0),
              fontStyle = null,
              fontWeight = null,
              fontFamily = null,
              letterSpacing = TextUnitKt.getSp(0),
              textDecoration = null,
              textAlign = null,
              lineHeight = TextUnitKt.getSp(0),
              overflow = 0,
              softWrap = false,
              maxLines = 0,
              minLines = 0,
              onTextLayout = null,
              style = null,
              composer = composer,
              changed = 390,
              changedSecondary = 0,
              default = 131066,
          )
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
          }
        }
        return@composableLambdaInstance Unit
      }
}
