/*
 * Private holder pairing page and document titles with the document's body text.
 */
package com.example.hutaoappv1.ui.v2.profile

private data class LegalDocumentV2Content(
    val pageTitle: String,
    val documentTitle: String,
    val body: String,
)
