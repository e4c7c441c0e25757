/*
 * A key function that returns null for every item it receives.
 */
package com.example.hutaoappv1.ui.screens

private object DefaultKeyLambda : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
