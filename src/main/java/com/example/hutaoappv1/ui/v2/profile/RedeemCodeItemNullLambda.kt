/*
 * Index callback that always returns null but still reads items[index].
 */
package com.example.hutaoappv1.ui.v2.profile

private class RedeemCodeItemNullLambda(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read makes an out-of-range index throw instead of returning null.
        items[index]
        return null
    }
}
