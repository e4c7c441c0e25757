/*
 * Turns a per-post key function into a lookup by index over a fixed post list.
 */
package com.example.hutaoappv1.ui.screens

internal class BookCircleScreenKeyLambda(
    private val key: (BbsPostItem) -> Any,
    private val items: List<BbsPostItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
