package com.example.hutaoappv1.ui.v2.marketplace

internal class GoodsTypeProvider(
    private val items: List<Any?>
) : (Int) -> Any? {
    // No content type: the item is only looked up, then null is returned.
    override fun invoke(index: Int): Any? {
        // Out-of-range index still throws here.
        items[index]
        return null
    }
}
