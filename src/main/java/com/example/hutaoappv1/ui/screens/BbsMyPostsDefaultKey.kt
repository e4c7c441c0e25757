/*
 * A content-type function that returns null for any item it receives.
 */
package com.example.hutaoappv1.ui.screens

private object BbsMyPostsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
