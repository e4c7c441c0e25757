/*
 * A content-type function that ignores its argument and returns null.
 */
package com.example.hutaoappv1.ui.reader.dp

val DpReplyItemsDefaultType: (Any?) -> Nothing? = { null }
