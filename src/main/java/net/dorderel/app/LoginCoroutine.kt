/*
 * Logs in by fetching the account on the IO dispatcher, then updating the activity; any failure
 * shows on the login status, and the busy flag always clears.
 */
package net.dorderel.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loginCoroutine(id: String, activity: MainActivity) {
    try {
        val account = withContext(Dispatchers.IO) { loginAccountFetch(id) }
        // The id is saved only after the fetch succeeds, so a rejected id is never stored.
        Store.accountId = id
        Store.idSaved = true
        activity.account = account
        activity.idCardOpen = false
        activity.t(R.id.login_status).text = ""
        activity.showMain()
        activity.renderAccount(account)
        if (account.active) activity.registerDevice(account)
        activity.loadServers()
    } catch (e: Exception) {
        activity.fail(R.id.login_status, e)
    } finally {
        activity.setLoginBusy(false)
    }
}
