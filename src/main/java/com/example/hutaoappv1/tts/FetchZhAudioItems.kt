/*
 * Replaces zhAudioItems with the fetched list, leaving it empty on failure; isLoadingZhAudio is
 * true during the request.
 */
package com.example.hutaoappv1.tts

internal suspend fun ReaderTtsController.fetchZhAudioItems(articleId: Int, token: String) {
    isLoadingZhAudio = true
    val result = ReaderTtsRepository.getZhAudioList(articleId, token)
    zhAudioItems.clear()
    if (result.success) zhAudioItems.addAll(result.data.orEmpty())
    isLoadingZhAudio = false
}
