/*
 * Per-item function that ignores its argument and always returns null.
 */
package com.example.hutaoappv1.ui.screens

private object NullKeyLambdaAlt : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
