/*
 * Fetches the server list from Api; unlike cachedServersFetch, the result is non-null.
 */
package net.dorderel.app

suspend fun serversFetch(): List<Api.Server> = Api.servers()
