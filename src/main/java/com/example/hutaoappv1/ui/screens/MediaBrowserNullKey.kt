package com.example.hutaoappv1.ui.screens

/**
 * LazyColumn 的 items 默认 ContentType Lambda，始终返回 null
 */
private val mediaBrowserNullKey = { _: Any? -> null }
