/*
 * Looks up an existing account by id; loginCoroutine calls it on the IO dispatcher.
 */
package net.dorderel.app

suspend fun loginAccountFetch(id: String): Api.Account = Api.account(id)
