/*
 * Target a ranking row opens: READING for article rows, BOOK_DETAIL for book rows.
 */
package com.example.hutaoappv1.data.model

enum class RankingItemDestination {
    READING,
    BOOK_DETAIL
}
