/*
 * Resets Compose's process-wide main dispatcher each time a test's application starts, pointing
 * its private fields by reflection at the current test's Choreographer and main looper.
 * Robolectric creates the application anew for every test, so onCreate runs before the activity
 * under test composes anything.
 */
package com.example.hutaoappv1

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.robolectric.util.ReflectionHelpers

/**
 * The application of every test (robolectric.properties). Compose's main-thread dispatcher
 * (AndroidUiDispatcher.Main) is made once per JVM, but Robolectric gives each test a new Choreographer
 * and drops the main looper's queue when a test ends. A dispatch posted just before that stays
 * "scheduled" for ever: nothing sent to the dispatcher runs again, snapshot changes are never applied,
 * and each later test waits for an idle Compose that never comes (robolectric#7055, #9043). So before
 * each test the dispatcher gets this test's Choreographer and looper, its scheduled flags are cleared,
 * and what it still holds is dispatched again.
 */
class TestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Main is a coroutine context; keying it by ContinuationInterceptor takes out the
        // dispatcher itself, which the cast then needs to be an AndroidUiDispatcher.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val choreographer = Choreographer.getInstance()
        // The fields are swapped while holding the dispatcher's own lock object, so a dispatch
        // from another thread never sees a new Choreographer beside an old handler or stale flags.
        synchronized(ReflectionHelpers.getField<Any>(dispatcher, "lock")) {
            ReflectionHelpers.setField(dispatcher, "choreographer", choreographer)
            ReflectionHelpers.setField(dispatcher.frameClock, "choreographer", choreographer)
            // A fresh asynchronous handler on this test's main looper replaces the one whose queue
            // went with the previous test.
            ReflectionHelpers.setField(dispatcher, "handler", Handler.createAsync(Looper.getMainLooper()))
            // With both flags false, the next dispatch schedules anew instead of waiting for a
            // post that was dropped.
            ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
            ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
        }
        // An empty task is enough to make the dispatcher post again through the new handler and
        // Choreographer.
        dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
    }
}
