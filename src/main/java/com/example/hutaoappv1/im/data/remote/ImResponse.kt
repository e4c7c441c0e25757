/*
 * Generic wrapper of a status code, a message and an optional payload of type T.
 */
package com.example.hutaoappv1.im.data.remote

data class ImResponse<T>(
    val code: Int,
    val message: String,
    val data: T? = null
)
