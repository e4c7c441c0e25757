/*
 * Room row storing one string value per unique key, timestamped when the object is constructed.
 */
package com.example.hutaoappv1.im.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "im_sync_state")
data class ImSyncStateEntity(
    @PrimaryKey val key: String,
    val value: String,
    val updateTime: Long = System.currentTimeMillis()
)
