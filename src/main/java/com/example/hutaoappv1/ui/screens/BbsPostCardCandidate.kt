package com.example.hutaoappv1.ui.screens

/** One post the post-card picker offers, from one of its sources (my posts, history, collects). */
internal data class BbsPostCardCandidate(
    val source: BbsPostCardSourceTab,
    val postId: Long,
    val title: String,
    val coverUrl: String,
    val contentText: String,
    val authorName: String,
    val timeText: String,
    val likeCount: Int,
    val replyCount: Int
) {
    /** The list key: a post may stand in more than one source. */
    val sourceKey: String get() = "${source.name}_$postId"
}
