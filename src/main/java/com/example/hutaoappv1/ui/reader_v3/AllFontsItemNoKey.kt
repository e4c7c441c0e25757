/*
 * Function that returns null for any input it receives.
 */
package com.example.hutaoappv1.ui.reader_v3

private object AllFontsItemNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
