/*
 * Requests a payment link using the activity's currency; months may be null.
 */
package net.dorderel.app

suspend fun payLinkFetch(id: String, months: Int?, activity: MainActivity, card: Boolean): String =
    Api.payLink(id, months, activity.currency(), card)
