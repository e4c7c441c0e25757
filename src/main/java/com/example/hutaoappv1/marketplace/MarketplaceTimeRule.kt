/*
 * Describes a marketplace time rule with an optional window and countdown; the defaults mean no
 * rule applies and buying is allowed with normal status.
 */
package com.example.hutaoappv1.marketplace

data class MarketplaceTimeRule(
    val has_rule: Boolean = false,
    val can_buy: Boolean = true,
    val status: String = "normal",
    val status_text: String = "",
    val rule_type: Int? = null,
    val rule_name: String? = null,
    val start_time: String? = null,
    val end_time: String? = null,
    val countdown: Int? = null,
    val countdown_text: String? = null,
    val message: String? = null
)
