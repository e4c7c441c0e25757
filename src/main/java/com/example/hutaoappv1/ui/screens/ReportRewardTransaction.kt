/*
 * Reports a transaction id for an ad id through reportTransId, returning nothing.
 */
package com.example.hutaoappv1.ui.screens

import com.google.gson.Gson

internal fun reportRewardTransaction(gson: Gson, guanggaoId: String, transId: String) {
    reportTransId(gson, guanggaoId, transId)
}
