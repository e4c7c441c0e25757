/*
 * Takes any argument, ignores it, and always returns null.
 */
package com.example.hutaoappv1.ui.screens

private object BbsUserPostsNullKey : (Any?) -> Nothing? {

    override fun invoke(p1: Any?) = null

}
