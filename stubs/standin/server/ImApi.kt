/*
 * Stand-in server: the messages endpoints (im_*.php: sync, sessions, messages, uploads, stickers, friends, groups).
 */
package standin.server

internal fun StandInServer.installImApi() {
}
