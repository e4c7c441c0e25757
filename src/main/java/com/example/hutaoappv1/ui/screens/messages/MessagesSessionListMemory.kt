package com.example.hutaoappv1.ui.screens.messages

import com.example.hutaoappv1.im.data.local.ImSessionEntity

// In-memory cache of session lists per scope, remembering which scopes have been loaded.
internal object MessagesSessionListMemory {
    private val sessionsByScope = mutableMapOf<String, List<ImSessionEntity>>()
    /**
     * Kept apart from the map because get returns an empty list both for never-loaded scopes and
     * for scopes loaded with no sessions.
     */
    private val loadedScopes = mutableSetOf<String>()

    fun get(scopeKey: String): List<ImSessionEntity> =
        sessionsByScope[scopeKey].orEmpty()

    fun hasLoadedOnce(scopeKey: String): Boolean =
        scopeKey in loadedScopes

    /**
     * Replaces the whole list and marks the scope loaded, even when sessions is empty.
     */
    fun put(scopeKey: String, sessions: List<ImSessionEntity>) {
        sessionsByScope[scopeKey] = sessions
        loadedScopes += scopeKey
    }
}
