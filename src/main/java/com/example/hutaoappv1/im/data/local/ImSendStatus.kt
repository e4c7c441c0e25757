package com.example.hutaoappv1.im.data.local

/**
 * Named integer codes 0 to 2 for a message's sending state.
 */
object ImSendStatus {
    const val SENDING = 0
    const val SUCCESS = 1
    const val FAILED = 2
}
