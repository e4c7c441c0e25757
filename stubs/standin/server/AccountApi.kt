/*
 * Stand-in server: the account and profile endpoints (login, register, e-mail codes, passwords, user info, avatar, nickname, log upload, feedback).
 */
package standin.server

internal fun StandInServer.installAccountApi() {
}
