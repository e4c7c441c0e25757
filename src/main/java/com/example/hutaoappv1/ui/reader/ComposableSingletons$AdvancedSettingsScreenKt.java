/*
 * Holds two fixed pieces of composable content for a settings screen as static lambdas: a
 * back-arrow icon and a one-line button label. Each static field wraps a private static method in
 * composableLambdaInstance once, when the class loads. Each public getter then hands out that same
 * object on every call. Callers therefore get a stable lambda instead of a new allocation on each
 * recomposition. Neither body reads outside state; each depends only on its Composer and change
 * flags.
 */
package com.example.hutaoappv1.ui.reader;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.automirrored.filled.ArrowBackKt;
import androidx.compose.material3.IconKt;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.unit.TextUnitKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Cached composable lambdas used by the advanced settings screen.
 */
public final class ComposableSingletons$AdvancedSettingsScreenKt {
    public static final ComposableSingletons$AdvancedSettingsScreenKt INSTANCE = new ComposableSingletons$AdvancedSettingsScreenKt();
    /**
     * The integer key here is the same one passed to traceEventStart in the body, so trace events
     * map back to this lambda; false leaves it untracked, and it captures no values.
     */
    private static Function2<Composer, Integer, Unit> _lambda$_446187484 = (Function2) ComposableLambdaKt.composableLambdaInstance(-446187484,
            false,
            (Function2<Composer, Integer, Unit>) ComposableSingletons$AdvancedSettingsScreenKt::lambda__446187484$lambda$0);
    private static Function3<RowScope, Composer, Integer, Unit> _lambda$_2029242481 = (Function3) ComposableLambdaKt.composableLambdaInstance(-2029242481,
            false,
            (Function3<RowScope, Composer, Integer, Unit>) ComposableSingletons$AdvancedSettingsScreenKt::lambda__2029242481$lambda$1);

    // Back arrow icon
    static final Unit lambda__446187484$lambda$0(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C65@2581L47:AdvancedSettingsScreen.kt#wk6eex");
        // Output is skipped, and the previous result kept, only when the low two change bits equal
        // 2 and the composer allows skipping; otherwise the icon is emitted again.
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-446187484, changed, -1,
                        "com.example.hutaoappv1.ui.reader.ComposableSingletons$AdvancedSettingsScreenKt.lambda$-446187484.<anonymous> (AdvancedSettingsScreen.kt:65)");
            }
            // The escaped string becomes the icon's content description for accessibility; the
            // auto-mirrored arrow flips in right-to-left layouts.
            IconKt.Icon_ww6aTOc(ArrowBackKt.getArrowBack(Icons.AutoMirrored.Filled.INSTANCE), "\u8fd4\u56de", null, 0L,
                    composer, 48, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    // "Restore defaults" button label
    static final Unit lambda__2029242481$lambda$1(RowScope $this$Button, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C206@7703L62:AdvancedSettingsScreen.kt#wk6eex");
        // Unlike the icon lambda's mask-3 test, this skip test compares the 0x11 bits against 16;
        // the RowScope receiver itself is never read.
        if ((changed & 0x11) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-2029242481, changed, -1,
                        "com.example.hutaoappv1.ui.reader.ComposableSingletons$AdvancedSettingsScreenKt.lambda$-2029242481.<anonymous> (AdvancedSettingsScreen.kt:206)");
            }
            // Only the 15 sp size and medium weight are set here; the null and zero arguments are
            // left to the library's defaults.
            TextKt.Text__4IGK_g("\u6062\u590d\u9ed8\u8ba4", null, 0L, TextUnitKt.getSp(15), null,
                    FontWeight.Companion.getMedium(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer,
                    199686, 0, 131030);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Returns the single cached instance, so the button content has the same identity on every
     * recomposition.
     */
    public final Function3<RowScope, Composer, Integer, Unit> getLambda$_2029242481$app() {
        return _lambda$_2029242481;
    }

    public final Function2<Composer, Integer, Unit> getLambda$_446187484$app() {
        return _lambda$_446187484;
    }
}
