/*
 * Stand-in server: the bookshelf endpoints (bookshelf, groups, search, reading history, progress).
 */
package standin.server

internal fun StandInServer.installBookshelfApi() {
}
