/*
 * Caches three spacer items for lazy lists on a reading screen: two 80 dp tall and one 16 dp tall.
 * Each static field wraps a private static method through composableLambdaInstance once. The
 * body's integer key is the same one it reports to traceEventStart. Every body takes a
 * LazyItemScope it never reads, so each lambda has the shape a lazy list's item call accepts. The
 * getters return the stored objects unchanged, giving callers stable identities across
 * recompositions.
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
 * Cached composable lambdas used by the reading screen.
 */
public final class ComposableSingletons$ReadingScreenKt {
    public static final ComposableSingletons$ReadingScreenKt INSTANCE = new ComposableSingletons$ReadingScreenKt();
    /**
     * Created at class load and never reassigned, so every getter call returns this same object.
     */
    private static Function3<LazyItemScope, Composer, Integer, Unit> lambda$915578796 = (Function3) ComposableLambdaKt.composableLambdaInstance(915578796,
            false,
            (Function3<LazyItemScope, Composer, Integer, Unit>) ComposableSingletons$ReadingScreenKt::lambda_915578796$lambda$0);
    private static Function3<LazyItemScope, Composer, Integer, Unit> lambda$1926818315 = (Function3) ComposableLambdaKt.composableLambdaInstance(1926818315,
            false,
            (Function3<LazyItemScope, Composer, Integer, Unit>) ComposableSingletons$ReadingScreenKt::lambda_1926818315$lambda$1);
    /**
     * Produces exactly the same 80 dp spacer as the first lambda, but it is a separate object with
     * its own key and trace label; the two are not equal by identity.
     */
    private static Function3<LazyItemScope, Composer, Integer, Unit> lambda$1060556750 = (Function3) ComposableLambdaKt.composableLambdaInstance(1060556750,
            false,
            (Function3<LazyItemScope, Composer, Integer, Unit>) ComposableSingletons$ReadingScreenKt::lambda_1060556750$lambda$2);

    // 80dp list spacer
    static final Unit lambda_915578796$lambda$0(LazyItemScope $this$item, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C1246@53803L30:ReadingScreen.kt#wk6eex");
        // The skip test compares the 0x11 change bits against 16; when it holds and the composer
        // may skip, the spacer is not emitted again.
        if ((changed & 0x11) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(915578796, changed, -1,
                        "com.example.hutaoappv1.ui.reader.ComposableSingletons$ReadingScreenKt.lambda$915578796.<anonymous> (ReadingScreen.kt:1246)");
            }
            // An empty Spacer with only a height modifier takes up 80 dp in the list and draws
            // nothing.
            SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(80)), composer,
                    6);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    // 16dp list spacer
    static final Unit lambda_1926818315$lambda$1(LazyItemScope $this$item, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C1465@63169L30:ReadingScreen.kt#wk6eex");
        if ((changed & 0x11) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1926818315, changed, -1,
                        "com.example.hutaoappv1.ui.reader.ComposableSingletons$ReadingScreenKt.lambda$1926818315.<anonymous> (ReadingScreen.kt:1465)");
            }
            // Same structure as the 80 dp items, but only 16 dp tall.
            SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(16)), composer,
                    6);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    // 80dp list spacer
    static final Unit lambda_1060556750$lambda$2(LazyItemScope $this$item, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C1495@64295L30:ReadingScreen.kt#wk6eex");
        if ((changed & 0x11) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1060556750, changed, -1,
                        "com.example.hutaoappv1.ui.reader.ComposableSingletons$ReadingScreenKt.lambda$1060556750.<anonymous> (ReadingScreen.kt:1495)");
            }
            // Identical in output to the first spacer; changing one height does not change the
            // other.
            SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(80)), composer,
                    6);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Each getter returns its field directly, with no copying and no lazy creation.
     */
    public final Function3<LazyItemScope, Composer, Integer, Unit> getLambda$1060556750$app() {
        return lambda$1060556750;
    }

    public final Function3<LazyItemScope, Composer, Integer, Unit> getLambda$1926818315$app() {
        return lambda$1926818315;
    }

    public final Function3<LazyItemScope, Composer, Integer, Unit> getLambda$915578796$app() {
        return lambda$915578796;
    }
}
