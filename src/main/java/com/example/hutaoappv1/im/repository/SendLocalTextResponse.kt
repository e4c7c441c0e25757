package com.example.hutaoappv1.im.repository

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.im.data.local.ImMessageEntity
import com.example.hutaoappv1.im.data.remote.ImResponse
import com.example.hutaoappv1.im.data.remote.ImSendRequest
import com.google.gson.JsonObject

/**
 * Sends an already-saved pending text message, reusing its clientMsgId, reply target and mentions
 * so the request matches the local row.
 */
private suspend fun ImRepository.sendLocalTextResponse(
    sessionId: String,
    pendingMessage: ImMessageEntity,
    content: String
): ImResponse<JsonObject> {
    return apiService.send(
        ImSendRequest(
            token = UserSession.token,
            mchId = AppConfig.MERCHANT_ID,
            siteId = AppConfig.SITE_ID,
            sessionId = sessionId,
            clientMsgId = pendingMessage.clientMsgId,
            msgType = "text",
            content = content,
            replyToMsgId = pendingMessage.replyToMsgId,
            atUids = pendingMessage.atUids,
            atAll = if (pendingMessage.isAtAll) 1 else null
        )
    )
}
