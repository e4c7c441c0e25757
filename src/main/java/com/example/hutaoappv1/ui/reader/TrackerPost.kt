package com.example.hutaoappv1.ui.reader

import com.example.hutaoappv1.security.SecureRequestHelper

/**
 * Encrypted POST of the reading-session and progress reports of every reader version; it blocks, and
 * every caller runs it on Dispatchers.IO and ignores a failed report.
 */
internal fun trackerPost(url: String, params: Map<String, Any?>): Map<String, Any?>? =
    SecureRequestHelper.postEncryptedBlocking(url, params, SecureRequestHelper.Options(logTag = "trackerPost"))
