/*
 * Turns a two-argument key function into a per-index one by pairing each index with its item from
 * items.
 */
package com.example.hutaoappv1.ui.v2.profile

private class RedeemCodeItemKeyLambda(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here before key is called.
        return key(index, items[index])
    }
}
