/*
 * Gives every report option the content type null, so all rows share one reuse pool.
 */
package com.example.hutaoappv1.ui.screens

object ReportDialogNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
