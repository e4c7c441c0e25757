package com.example.hutaoappv1.im.data.local

/**
 * Values are stored in ImSessionEntity.sessionType, so changing a number reinterprets rows already
 * saved.
 */
object ImSessionType {
    const val DIRECT = 1        // 单聊
    const val GROUP = 2         // 群聊
    const val GLOBAL = 3        // 世界频道
    const val CS = 4            // 客服
    const val FRIEND_APPLY = 99 // 虚拟会话：好友申请
}
