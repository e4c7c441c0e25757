/*
 * Stand-in server: the reader endpoints (chapters, ratings, comments, paragraph comments, fonts, reading backgrounds, reports).
 */
package standin.server

internal fun StandInServer.installReaderApi() {
}
