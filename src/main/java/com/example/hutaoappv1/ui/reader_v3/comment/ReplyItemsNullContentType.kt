/*
 * Content-type function returning null for any item it receives.
 */
package com.example.hutaoappv1.ui.reader_v3.comment

/** replyItems */
private object ReplyItemsNullContentType : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
