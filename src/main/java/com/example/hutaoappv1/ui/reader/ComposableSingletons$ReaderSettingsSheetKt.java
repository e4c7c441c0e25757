/*
 * Caches two fixed icon composables for a reader settings sheet, one built from the Remove glyph
 * and one from the Add glyph. Both static lambdas are created once through
 * composableLambdaInstance, and their getters return those same objects on every call. The two
 * bodies are identical except for the glyph, the escaped description string, the key and the trace
 * label. They share one modifier chain that draws a circular outline around the glyph.
 */
package com.example.hutaoappv1.ui.reader;

import androidx.compose.foundation.BorderKt;
import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.shape.RoundedCornerShapeKt;
import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.AddKt;
import androidx.compose.material.icons.filled.RemoveKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.unit.Dp;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Cached composable lambdas used by the reader settings sheet.
 */
public final class ComposableSingletons$ReaderSettingsSheetKt {
    public static final ComposableSingletons$ReaderSettingsSheetKt INSTANCE = new ComposableSingletons$ReaderSettingsSheetKt();
    /**
     * The key passed here matches the one used in this lambda's traceEventStart call.
     */
    private static Function2<Composer, Integer, Unit> lambda$1054183762 = (Function2) ComposableLambdaKt.composableLambdaInstance(1054183762,
            false,
            (Function2<Composer, Integer, Unit>) ComposableSingletons$ReaderSettingsSheetKt::lambda_1054183762$lambda$0);
    private static Function2<Composer, Integer, Unit> lambda$1193189001 = (Function2) ComposableLambdaKt.composableLambdaInstance(1193189001,
            false,
            (Function2<Composer, Integer, Unit>) ComposableSingletons$ReaderSettingsSheetKt::lambda_1193189001$lambda$1);

    // Circled "decrease font size" icon
    static final Unit lambda_1054183762$lambda$0(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C201@8535L278:ReaderSettingsSheet.kt#wk6eex");
        // With the low two change bits equal to 2 and skipping allowed, the previous icon is kept
        // and the modifier chain is not rebuilt.
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1054183762, changed, -1,
                        "com.example.hutaoappv1.ui.reader.ComposableSingletons$ReaderSettingsSheetKt.lambda$1054183762.<anonymous> (ReaderSettingsSheet.kt:201)");
            }
            // The modifiers apply outermost first: size fixes the box at 28 dp, the 1 dp circle
            // border is drawn on those 28 dp bounds, and padding then insets the glyph by 4 dp per
            // side, leaving 28 − 2×4 = 20 dp for it. The color is a fixed opaque ARGB value given
            // as a long.
            IconKt.Icon_ww6aTOc(RemoveKt.getRemove(Icons.INSTANCE.getDefault()), "\u51cf\u5c0f\u5b57\u53f7",
                    PaddingKt.padding_3ABfNKs(BorderKt.border_xT4_qwU(SizeKt.size_3ABfNKs(Modifier.Companion,
                    Dp.constructor_impl(28)), Dp.constructor_impl(1), ColorKt.Color(4292730333L),
                    RoundedCornerShapeKt.getCircleShape()), Dp.constructor_impl(4)), 0L, composer, 48, 8);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    // Circled "increase font size" icon
    static final Unit lambda_1193189001$lambda$1(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C218@9319L275:ReaderSettingsSheet.kt#wk6eex");
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1193189001, changed, -1,
                        "com.example.hutaoappv1.ui.reader.ComposableSingletons$ReaderSettingsSheetKt.lambda$1193189001.<anonymous> (ReaderSettingsSheet.kt:218)");
            }
            // Uses the same 28/1/4 dp chain and border color as the Remove icon; change both
            // together, or the two controls will no longer match.
            IconKt.Icon_ww6aTOc(AddKt.getAdd(Icons.INSTANCE.getDefault()), "\u589e\u5927\u5b57\u53f7",
                    PaddingKt.padding_3ABfNKs(BorderKt.border_xT4_qwU(SizeKt.size_3ABfNKs(Modifier.Companion,
                    Dp.constructor_impl(28)), Dp.constructor_impl(1), ColorKt.Color(4292730333L),
                    RoundedCornerShapeKt.getCircleShape()), Dp.constructor_impl(4)), 0L, composer, 48, 8);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Returns the cached instance, so a button that takes it as content sees the same object on
     * each recomposition.
     */
    public final Function2<Composer, Integer, Unit> getLambda$1054183762$app() {
        return lambda$1054183762;
    }

    public final Function2<Composer, Integer, Unit> getLambda$1193189001$app() {
        return lambda$1193189001;
    }
}
