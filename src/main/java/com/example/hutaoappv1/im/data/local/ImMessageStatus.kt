/*
 * Named integer codes 1 to 3 for a message's status.
 */
package com.example.hutaoappv1.im.data.local

object ImMessageStatus {
    const val NORMAL = 1
    const val RECALLED = 2
    const val BLOCKED = 3
}
