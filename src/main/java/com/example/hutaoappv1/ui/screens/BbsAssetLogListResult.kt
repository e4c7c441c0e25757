/*
 * Bundles a list of asset log items with a total page count.
 */
package com.example.hutaoappv1.ui.screens

internal data class BbsAssetLogListResult(
    val list: List<BbsAssetLogItem>,
    val totalPages: Int
)
