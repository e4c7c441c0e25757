/*
 * Stand-in server: the home and discovery endpoints (hot search, rankings, suggestions, parse, multi-source search, book detail, chapters).
 */
package standin.server

internal fun StandInServer.installHomeApi() {
}
