package com.example.hutaoappv1.ui.screens

private class ItemKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Index must be within items; otherwise List.get throws.
     */
    override fun invoke(number: Int): Any? = key(items[number])
}
