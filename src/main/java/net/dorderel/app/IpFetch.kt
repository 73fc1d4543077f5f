/*
 * Returns the IP string reported by Api, with no caching here.
 */
package net.dorderel.app

suspend fun ipFetch(): String = Api.ip()
