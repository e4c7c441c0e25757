/*
 * Possible states of the marketplace ad flow, in declaration order.
 */
package com.example.hutaoappv1.ui.screens.marketplace

enum class MarketplaceAdFlowState {
    IDLE,
    CREATING,
    LOADING_AD,
    PLAYING,
    POLLING,
    SUCCESS,
    FAILED,
    TIMEOUT
}
