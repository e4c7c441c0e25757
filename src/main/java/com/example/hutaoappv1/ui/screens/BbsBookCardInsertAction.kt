/*
 * Click action for a chapter row: builds a payload from the chosen book and chapter, hands it to
 * the insert callback, then calls dismiss.
 */
package com.example.hutaoappv1.ui.screens

import com.example.hutaoappv1.data.model.ChapterInfo

internal class BbsBookCardInsertAction(
  private val `$onInsert`: (BbsBookCardInsertPayload) -> Unit,
  private val `$candidate`: BbsBookCardCandidate,
  private val `$chapter`: ChapterInfo,
  private val `$selectedBookCoverUrl`: String,
  private val `$onDismiss`: () -> Unit,
): Function0<Unit> {
  public override operator fun invoke() {
    // A blank chapter title, such as "  ", falls back to the book title.
    `$onInsert`(BbsBookCardInsertPayload(
      bookId = `$candidate`.bookId,
      articleId = `$chapter`.articleId,
      title = `$chapter`.articleTitle.ifBlank { `$candidate`.bookTitle },
      coverUrl = `$selectedBookCoverUrl`
    ))
    // Dismiss runs only after the insert callback returns normally.
    `$onDismiss`()
  }
}
