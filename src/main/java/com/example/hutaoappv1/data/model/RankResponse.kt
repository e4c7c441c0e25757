/*
 * Wraps a ranking reply: status code, message and nullable RankData payload.
 */
package com.example.hutaoappv1.data.model

data class RankResponse(
    val code: Int,
    val message: String,
    val data: RankData?
)
