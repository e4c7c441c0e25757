/*
 * Stand-in server: the listen endpoints (tts_info.php, recorded audio) and the speech WebSocket.
 */
package standin.server

internal fun StandInServer.installTtsApi() {
}
