/*
 * Keeps a process-wide, in-memory lookup from file id to uploaded feedback media; get returns null
 * for any id never stored.
 */
package com.example.hutaoappv1.ui.screens

internal object ProblemFeedbackMediaStore {
    private val mediaByFileId = linkedMapOf<String, ProblemFeedbackUploadedMedia>()

    fun put(media: ProblemFeedbackUploadedMedia) {
        if (media.fileId.isBlank()) return
        // A repeated id replaces the value but keeps its first insertion slot, so its age for
        // eviction counts from the earliest put.
        mediaByFileId[media.fileId] = media
        // Keep at most 200 entries by dropping the oldest inserted one
        if (mediaByFileId.size > 200) {
            val firstKey = mediaByFileId.keys.firstOrNull()
            if (firstKey != null) mediaByFileId.remove(firstKey)
        }
    }

    fun get(fileId: String): ProblemFeedbackUploadedMedia? = mediaByFileId[fileId]
}
