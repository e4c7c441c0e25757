/*
 * Stand-in server: the points endpoints (jishi/ endpoints goods and orders, points log, redeem codes, reward tasks).
 */
package standin.server

internal fun StandInServer.installMarketApi() {
}
