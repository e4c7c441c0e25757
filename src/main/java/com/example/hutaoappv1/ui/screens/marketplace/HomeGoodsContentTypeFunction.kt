package com.example.hutaoappv1.ui.screens.marketplace

class HomeGoodsContentTypeFunction(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Goods items carry no content type
        val item = items[index]
        return null
    }
}
