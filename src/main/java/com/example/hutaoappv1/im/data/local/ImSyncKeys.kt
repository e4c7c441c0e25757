/*
 * Four string constants used as keys. As plain text they fit the `key` column that ImSyncStateDao
 * looks rows up by.
 */
package com.example.hutaoappv1.im.data.local

object ImSyncKeys {
    const val SERVER_MAX_MSG_ID = "server_max_msg_id"
    const val SERVER_GLOBAL_MAX_MSG_ID = "server_global_max_msg_id"
    const val LAST_SYNC_TIME = "last_sync_time"
    const val SERVER_FRIEND_APPLY_MAX_ID = "server_friend_apply_max_id"
}
