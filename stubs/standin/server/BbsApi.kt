/*
 * Stand-in server: the book-circle endpoints (bbs_*.php: boards, posts, replies, growth, moderation).
 */
package standin.server

internal fun StandInServer.installBbsApi() {
}
