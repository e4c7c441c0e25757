/*
 * Holds the token, merchant and site ids, and the merge id for one merge-detail lookup.
 */
package com.example.hutaoappv1.im.data.remote

data class ImMergeDetailRequest(val token: String, val merchant_id: Int, val site_id: Int, val merge_id: String)
