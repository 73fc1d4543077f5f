/*
 * Creates an account through Api, passing the optional invite code unchanged.
 */
package net.dorderel.app

suspend fun createAccountFetch(invite: String?): Api.Account = Api.createAccount(invite)
