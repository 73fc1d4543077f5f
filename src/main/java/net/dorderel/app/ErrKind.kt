/*
 * Lists the error categories. ErrInfo.code prints the constant's name, so renaming a constant
 * changes the code shown.
 */
package net.dorderel.app

/** What went wrong. */
enum class ErrKind {
    NO_INTERNET, TLS, BAD_RESPONSE,
    UNKNOWN_ACCOUNT, EXPIRED, DEVICE_LIMIT, INVALID_INVITE, INVITE_REQUIRED,
    TOO_MANY_ACCOUNTS, RATE_LIMIT, PAYMENT_UNAVAILABLE, SERVER_DOWN, HTTP,
    SIGNATURE, LIST_EXPIRED, NO_SERVERS, VPN_DENIED, TUNNEL,
    UNKNOWN,
}
