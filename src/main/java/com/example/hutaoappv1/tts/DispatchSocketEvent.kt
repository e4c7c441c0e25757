package com.example.hutaoappv1.tts

// Events from a socket that is no longer the current one are only logged.
private fun ReaderTtsController.dispatchSocketEvent(
    generation: Long,
    createdSocket: TtsSecureWebSocketClient?,
    event: TtsSocketEvent,
) {
    // Both the generation and the socket identity must match; a reconnect bumps either, so late
    // events from an old socket never touch state.
    if (generation == socketGeneration && socketClient === createdSocket) {
        handleSocketEvent(event)
    } else {
        TtsDebugLog.d(
            "ignore stale socket event=${event::class.java.simpleName} generation=" +
                "$generation current=$socketGeneration",
        )
    }
}
