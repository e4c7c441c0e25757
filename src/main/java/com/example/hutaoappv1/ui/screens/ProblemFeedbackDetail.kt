/*
 * Holds one feedback record in full. Each numeric type, status and waiting-for code is stored
 * beside its display text.
 */
package com.example.hutaoappv1.ui.screens

/**
 * The images keep their order as a list of references.
 */
data class ProblemFeedbackDetail(
    val feedbackId: String,
    val feedbackType: Int,
    val feedbackTypeText: String,
    val title: String,
    val content: String,
    val contact: String,
    val images: List<ProblemFeedbackImageRef>,
    val status: Int,
    val statusText: String,
    val waitingFor: Int,
    val waitingForText: String,
    val bookId: Int,
    val articleId: Int,
    val createTime: String,
)
