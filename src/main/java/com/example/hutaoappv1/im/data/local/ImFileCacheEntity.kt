/*
 * Defines a Room row for a locally cached file, keyed by file_id, that records file metadata, the
 * path of the local copy and its download status. Indexes on file_type, download_status and
 * last_access_time back lookups or ordering by those columns. Width, height and duration default
 * to null.
 */
package com.example.hutaoappv1.im.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "im_file_cache",
    indices = [
        Index("file_type"),
        Index("download_status"),
        Index("last_access_time")
    ]
)
data class ImFileCacheEntity(
    @PrimaryKey @ColumnInfo(name = "file_id") val fileId: String,
    @ColumnInfo(name = "file_type") val fileType: String = "",
    @ColumnInfo(name = "mime_type") val mimeType: String = "",
    @ColumnInfo(name = "file_name") val fileName: String = "",
    @ColumnInfo(name = "file_size") val fileSize: Long = 0,
    @ColumnInfo(name = "file_ext") val fileExt: String = "",
    @ColumnInfo(name = "width") val width: Int? = null,
    @ColumnInfo(name = "height") val height: Int? = null,
    @ColumnInfo(name = "duration") val duration: Int? = null,
    @ColumnInfo(name = "local_path") val localPath: String = "",
    @ColumnInfo(name = "download_status") val downloadStatus: Int = 0,
    @ColumnInfo(name = "last_access_time") val lastAccessTime: Long = 0,
    @ColumnInfo(name = "create_time") val createTime: Long = 0
)
