/*
 * Wraps a feedback call's result: a message plus loosely typed data entries whose values may be
 * null.
 */
package com.example.hutaoappv1.ui.screens

data class ProblemFeedbackApiResult(
    val message: String,
    val data: Map<String, Any?>
)
