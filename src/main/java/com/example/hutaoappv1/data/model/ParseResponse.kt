/*
 * Response envelope whose data is a loosely typed map with string keys, or null.
 */
package com.example.hutaoappv1.data.model

data class ParseResponse(
    val code: Int,
    val message: String,
    val data: Map<String, Any>?
)
