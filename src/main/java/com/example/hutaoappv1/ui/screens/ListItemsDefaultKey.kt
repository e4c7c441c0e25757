/*
 * Key function that returns null for every item, so no item gets an explicit key.
 */
package com.example.hutaoappv1.ui.screens

private object ListItemsDefaultKey : kotlin.jvm.functions.Function1<kotlin.Any?, kotlin.Nothing?> {
    override fun invoke(item: kotlin.Any?): kotlin.Nothing? {
        return null
    }
}
