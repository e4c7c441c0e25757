/*
 * Keeps the media session stored in the companion field currentSession registered with this
 * MediaSessionService, re-checking it each time the service is created, started or asked for a
 * session by a controller. Start intents carrying the toggle or stop action drive that session's
 * player, and stop also calls ReaderTtsController.stop(). On destroy the registered session is
 * removed and the shared field cleared, so a session must be assigned again before the service can
 * return one.
 */
package com.example.hutaoappv1.tts

import android.content.Intent
import androidx.media3.common.Player
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.example.hutaoappv1.R

class ReaderTtsPlaybackService : MediaSessionService() {
    /**
     * Remembers which session was last added, so re-registration can skip the same instance or
     * remove an older one first.
     */
    private var registeredSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this)
                .setNotificationId(NOTIFICATION_ID)
                .setChannelId(CHANNEL_ID)
                .setChannelName(R.string.app_name)
                .build(),
        )
        registerCurrentSession()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        registerCurrentSession()
        handleMediaAction(intent?.action)
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        registerCurrentSession()
        return currentSession
    }

    override fun onDestroy() {
        registeredSession?.let { session ->
            runCatching { removeSession(session) }
        }
        registeredSession = null
        currentSession = null
        super.onDestroy()
    }

    private fun registerCurrentSession() {
        val session = currentSession ?: return
        // The identity check stops the same session being added again on repeated start or bind
        // calls.
        if (registeredSession === session) return

        registeredSession?.let { previous ->
            runCatching { removeSession(previous) }
        }
        // registeredSession is updated only when addSession succeeds; a failure is logged instead.
        runCatching {
            addSession(session)
        }.onSuccess {
            registeredSession = session
            TtsDebugLog.d("media session registered in service")
        }.onFailure { error ->
            TtsDebugLog.e("media session register failed: ${error.message}", error)
        }
    }

    private fun handleMediaAction(action: String?) {
        val player = currentSession?.player ?: return
        when (action) {
            ACTION_TOGGLE -> {
                if (player.isPlaying) {
                    player.pause()
                } else {
                    player.play()
                }
            }
            ACTION_STOP -> {
                // Calls stop only if the player is not already idle, but
                // ReaderTtsController.stop() runs either way.
                if (player.playbackState != Player.STATE_IDLE) {
                    player.stop()
                }
                ReaderTtsController.stop()
            }
        }
    }

    companion object {
        private const val CHANNEL_ID = "reader_tts_playback"
        private const val NOTIFICATION_ID = 4117
        private const val ACTION_TOGGLE = "com.example.hutaoappv1.tts.TOGGLE"
        private const val ACTION_STOP = "com.example.hutaoappv1.tts.STOP"

        /**
         * Volatile, so a session assigned on another thread is visible to the service's callbacks.
         */
        @Volatile
        var currentSession: MediaSession? = null
    }
}
