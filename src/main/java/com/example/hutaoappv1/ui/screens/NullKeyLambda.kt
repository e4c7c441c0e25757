package com.example.hutaoappv1.ui.screens

// Generated class for null key
private object NullKeyLambda : (Any?) -> Void? {
    /**
     * Every item maps to null, whatever it is.
     */
    override fun invoke(item: Any?): Void? = null
}
