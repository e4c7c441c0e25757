/*
 * Caches three fixed composables for a chapter-list sheet: a dialog title, a dialog message and a
 * spacer item for a lazy list. Each static field builds its lambda once from a private static
 * method through composableLambdaInstance, keyed by the same integer its body passes to
 * traceEventStart. The getters return those shared objects, so each call site sees one stable
 * instance across recompositions. The first two bodies take only a Composer and change flags. The
 * spacer also receives a LazyItemScope, which it ignores, so it can be added as a list item.
 */
package com.example.hutaoappv1.ui.reader;

import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.layout.SpacerKt;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.unit.Dp;
import androidx.compose.ui.unit.TextUnitKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Cached composable lambdas used by the chapter list sheet.
 */
public final class ComposableSingletons$ChapterListSheetKt {
    public static final ComposableSingletons$ChapterListSheetKt INSTANCE = new ComposableSingletons$ChapterListSheetKt();
    /**
     * Built once at class load; rebuilding it per call would hand callers a new object each time
     * and defeat skipping by identity.
     */
    private static Function2<Composer, Integer, Unit> lambda$67856046 = (Function2) ComposableLambdaKt.composableLambdaInstance(67856046,
            false,
            (Function2<Composer, Integer, Unit>) ComposableSingletons$ChapterListSheetKt::lambda_67856046$lambda$0);
    private static Function2<Composer, Integer, Unit> _lambda$_1589150195 = (Function2) ComposableLambdaKt.composableLambdaInstance(-1589150195,
            false,
            (Function2<Composer, Integer, Unit>) ComposableSingletons$ChapterListSheetKt::lambda__1589150195$lambda$1);
    private static Function3<LazyItemScope, Composer, Integer, Unit> _lambda$_1633004525 = (Function3) ComposableLambdaKt.composableLambdaInstance(-1633004525,
            false,
            (Function3<LazyItemScope, Composer, Integer, Unit>) ComposableSingletons$ChapterListSheetKt::lambda__1633004525$lambda$2);

    // Refresh dialog title
    static final Unit lambda_67856046$lambda$0(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C101@4522L42:ChapterListSheet.kt#wk6eex");
        // When the low two change bits equal 2 and the composer may skip, the previous title is
        // reused and nothing is emitted.
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            // Trace start and end are each wrapped in the same tracing check, so both calls happen
            // together or neither does.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(67856046, changed, -1,
                        "com.example.hutaoappv1.ui.reader.ComposableSingletons$ChapterListSheetKt.lambda$67856046.<anonymous> (ChapterListSheet.kt:101)");
            }
            // Only bold weight is set; the size argument is 0L, so the text takes its size from
            // the library defaults rather than a fixed value.
            TextKt.Text__4IGK_g("\u5237\u65b0\u7ae0\u8282", null, 0L, 0L, null, FontWeight.Companion.getBold(), null,
                    0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 196614, 0, 131038);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    // Refresh dialog message
    static final Unit lambda__1589150195$lambda$1(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C103@4605L157:ChapterListSheet.kt#wk6eex");
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1589150195, changed, -1,
                        "com.example.hutaoappv1.ui.reader.ComposableSingletons$ChapterListSheetKt.lambda$-1589150195.<anonymous> (ChapterListSheet.kt:103)");
            }
            // Font size 14 sp with line height 20 sp gives 6 sp of extra space per line, which
            // spreads out the multi-line message; the escaped string is shown as it stands.
            TextKt.Text__4IGK_g("\u4e0d\u8981\u9891\u7e41\u70b9\u51fb\uff0c\u672c\u529f\u80fd\u6bcf\u5929\u9650\u5236\u4f7f\u752850\u6b21\u3002\u5982\u679c\u5237\u65b0\u540e\u6ca1\u6709\u66f4\u65b0\u5c31\u5c1d\u8bd5\u53cd\u9988\u6216\u8005\u7b49\u4e00\u6bb5\u65f6\u95f4\u518d\u8bd5\uff0c\u9891\u7e41\u5237\u65b0\u5c06\u4f1a\u5c01\u53f7\u3002",
                    null, 0L, TextUnitKt.getSp(14), null, null, null, 0L, null, null, TextUnitKt.getSp(20), 0, false, 0,
                    0, null, null, composer, 3078, 6, 130038);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    // Bottom spacer of the chapter list
    static final Unit lambda__1633004525$lambda$2(LazyItemScope $this$item, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C357@15562L30:ChapterListSheet.kt#wk6eex");
        // Item lambdas use the 0x11 mask against 16 for their skip test instead of the 3-against-2
        // test used above.
        if ((changed & 0x11) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1633004525, changed, -1,
                        "com.example.hutaoappv1.ui.reader.ComposableSingletons$ChapterListSheetKt.lambda$-1633004525.<anonymous> (ChapterListSheet.kt:357)");
            }
            // Emits an empty 32 dp tall block as one lazy-list item; the Spacer draws nothing and
            // only takes up height.
            SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(32)), composer,
                    6);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Each getter returns the field's one instance; the getters are declared in a different order
     * from the fields, which has no effect.
     */
    public final Function2<Composer, Integer, Unit> getLambda$_1589150195$app() {
        return _lambda$_1589150195;
    }

    public final Function3<LazyItemScope, Composer, Integer, Unit> getLambda$_1633004525$app() {
        return _lambda$_1633004525;
    }

    public final Function2<Composer, Integer, Unit> getLambda$67856046$app() {
        return lambda$67856046;
    }
}
