/*
 * Pairs one part number with its ETag string; data-class equality compares both.
 */
package com.example.hutaoappv1.im.data.remote

data class ImMultipartPartRequest(val PartNumber: Int, val ETag: String)
