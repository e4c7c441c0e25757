/*
 * Fixed session id string reserved for the virtual friend-apply session.
 */
package com.example.hutaoappv1.im.data.local

object ImSpecialSessionId {
    const val FRIEND_APPLY = "friend_apply_virtual"
}
