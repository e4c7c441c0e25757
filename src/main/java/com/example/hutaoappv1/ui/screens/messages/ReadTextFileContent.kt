/*
 * Delegates reading text content at a URI string to readMessagesTextFileContent.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context

suspend fun readTextFileContent(context: Context, uriString: String): String? =
    readMessagesTextFileContent(context, uriString)
