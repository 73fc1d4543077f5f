/*
 * Returns Api's latest update, possibly null; updateCheck runs it on the IO dispatcher.
 */
package net.dorderel.app

suspend fun updateFetch(): Api.Update? = Api.latestUpdate()
