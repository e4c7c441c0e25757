package com.example.hutaoappv1.ui.screens.marketplace

class OrdersOrderContentTypeFunction(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Order items carry no content type
        val item = items[index]
        return null
    }
}
