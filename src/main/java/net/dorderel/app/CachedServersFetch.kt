/*
 * Delegates to Api.cachedServers; callers must handle a null result.
 */
package net.dorderel.app

suspend fun cachedServersFetch(): List<Api.Server>? = Api.cachedServers()
