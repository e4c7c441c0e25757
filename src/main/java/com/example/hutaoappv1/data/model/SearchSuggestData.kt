/*
 * Payload of a suggestion response; defaults to no suggestions.
 */
package com.example.hutaoappv1.data.model

data class SearchSuggestData(val suggestions: List<String> = emptyList())
