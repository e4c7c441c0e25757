/*
 * Caches one composable, a fixed 80 dp spacer used as a lazy-list item. It is built once through
 * composableLambdaInstance and returned unchanged by its getter, so callers reuse a single object.
 */
package com.example.hutaoappv1.ui.reader;

import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.layout.SpacerKt;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.unit.Dp;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Cached composable lambdas used by the simulation page reader.
 */
public final class ComposableSingletons$SimulationPageReaderKt {
    public static final ComposableSingletons$SimulationPageReaderKt INSTANCE = new ComposableSingletons$SimulationPageReaderKt();
    /**
     * The key here is the same one the body passes to traceEventStart.
     */
    private static Function3<LazyItemScope, Composer, Integer, Unit> _lambda$_1988992301 = (Function3) ComposableLambdaKt.composableLambdaInstance(-1988992301,
            false,
            (Function3<LazyItemScope, Composer, Integer, Unit>) ComposableSingletons$SimulationPageReaderKt::lambda__1988992301$lambda$0);

    // 80dp list spacer
    static final Unit lambda__1988992301$lambda$0(LazyItemScope $this$item, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C553@22497L30:SimulationPageReader.kt#wk6eex");
        // The ignored LazyItemScope receiver means the skip test uses the 0x11 mask against 16.
        if ((changed & 0x11) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1988992301, changed, -1,
                        "com.example.hutaoappv1.ui.reader.ComposableSingletons$SimulationPageReaderKt.lambda$-1988992301.<anonymous> (SimulationPageReader.kt:553)");
            }
            // The Spacer draws nothing and only reserves 80 dp of height in the list.
            SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(80)), composer,
                    6);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Returns the same instance every time, keeping the item content stable across recompositions.
     */
    public final Function3<LazyItemScope, Composer, Integer, Unit> getLambda$_1988992301$app() {
        return _lambda$_1988992301;
    }
}
