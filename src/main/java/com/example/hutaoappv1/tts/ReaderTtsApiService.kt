/*
 * Declares Retrofit POST endpoints for TTS info and zh audio lists and URLs; each suspend call
 * sends a JSON body and must run inside a coroutine.
 */
package com.example.hutaoappv1.tts

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.POST

interface ReaderTtsApiService {
    @POST("api/app/an/a/api/tts_info.php")
    suspend fun getTtsInfo(
        @Body request: TtsInfoRequest,
    ): TtsApiResponse<JsonObject>

    /**
     * Its payload is typed as JsonElement, not JsonObject, so callers must check whether it is an
     * object or an array.
     */
    @POST("api/app/an/a/api/get_zh_audio_list.php")
    suspend fun getZhAudioList(
        @Body request: ZhAudioListRequest,
    ): TtsApiResponse<JsonElement>

    @POST("api/app/an/a/api/get_zh_audio_url.php")
    suspend fun getZhAudioUrl(
        @Body request: ZhAudioUrlRequest,
    ): TtsApiResponse<JsonObject>
}
