/*
 * Chooses where a book link goes: a positive chapter id opens the reader, while zero or a negative
 * id opens the book's detail page.
 */
package com.example.hutaoappv1.ui.screens

class OpenBookOrReader(
	private val onNavigateToReader: (Long, Long, String) -> Unit,
	private val onNavigateToBookDetail: (Long) -> Unit
) : Function3<Long, Long, String, Unit> {
	override fun invoke(bookId: Long, chapterId: Long, title: String) {
			if (chapterId > 0L) {
					onNavigateToReader(bookId, chapterId, title)
			} else {
					onNavigateToBookDetail(bookId)
			}
	}
}
