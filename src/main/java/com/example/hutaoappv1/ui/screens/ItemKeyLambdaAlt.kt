/*
 * Index-based wrapper around a per-item key function over items.
 */
package com.example.hutaoappv1.ui.screens

private class ItemKeyLambdaAlt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
