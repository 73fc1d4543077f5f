/*
 * Drives each user job end to end through MainActivity, AboutActivity and the services under
 * Robolectric, with the app's API calls answered by the in-JVM stub. A test clicks views, then
 * uses waitFor to run the main looper until the asynchronous result shows on screen or in Store.
 * Clipboard contents and started activities and services are checked through shadows. Some tests
 * change shared settings: the stub's trial length, the signing-key system property or a static
 * flag of MainActivity. They restore these in finally blocks, or reset them before use.
 */
package net.dorderel.app

import android.app.Activity
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.provider.Settings
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

/** One test per job of the app (see the README), through its screens against the stub API. */
class JobsTest : AppTest() {
    /**
     * Formats a string resource with arguments in the same way the activity does, so expected
     * texts follow the resources rather than fixed English.
     */
    private fun MainActivity.s(id: Int, vararg args: Any) = getString(id, *args)
    /**
     * Null until something has been copied, which is why the callers force it with !!.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java).primaryClip

    /**
     * A malformed id is refused before any request, so its message is asserted straight after the
     * click without waiting. A well-formed but unknown id needs the stub's answer, so that case
     * waits.
     */
    @Test fun `1 log in with a typed id, malformed and unknown ids`() {
        val id = Api.createAccount(INVITE).id
        val a = launch()
        a.type(R.id.account, "abc")
        a.click(R.id.btn_login)
        assertEquals(a.s(R.string.err_id_format), a.text(R.id.login_status))
        a.type(R.id.account, "0000 0000 0000 0000")
        a.click(R.id.btn_login)
        waitFor("unknown") { a.text(R.id.login_status) == a.s(R.string.err_unknown_account) }
        assertTrue(a.shown(R.id.login))
        // The id is padded with spaces, uppercased and dashed between groups, and the login still
        // accepts it. The typed form is normalized the way Fmt.normalizeId does in RulesTest.
        a.type(R.id.account, " " + Fmt.groupId(id).uppercase().replace(' ', '-') + " ")
        a.click(R.id.btn_login)
        // Three spinner entries is the size of the stub's server list. Store.ip4 is only set once
        // device registration has finished.
        waitFor("main screen") { a.shown(R.id.main) && a.spinnerCount() == 3 && Store.ip4 != null }
        assertFalse(a.shown(R.id.login))
        assertEquals(Fmt.groupId(id), a.text(R.id.acct))
        // One device registered out of a limit of one, which is the trial's device limit.
        assertEquals(a.s(R.string.devices_count, 1, 1), a.text(R.id.main_status))
    }

    /**
     * A rejected invite stays on the login screen with err_invalid_invite. The valid invite then
     * opens the ID card with a fresh 24 h 0 m trial banner.
     */
    @Test fun `2 create an account, with an invite and with a bad one`() {
        var a = launch()
        a.click(R.id.btn_invite_toggle)
        assertTrue(a.shown(R.id.invite_box))
        a.type(R.id.invite, "no-such-invite")
        a.click(R.id.btn_create_invite)
        waitFor("bad invite") { a.text(R.id.login_status) == a.s(R.string.err_invalid_invite) }
        a.type(R.id.invite, INVITE)
        a.click(R.id.btn_create_invite)
        waitFor("ID card") { a.shown(R.id.idcard) }
        assertEquals(Fmt.groupId(Store.accountId!!), a.text(R.id.idcard_id))
        assertEquals(a.s(R.string.trial_left, a.s(R.string.dur_hm, 24L, 0L)), a.text(R.id.banner_title))

        // Clearing the account makes the next launch start at the login screen. The second half
        // covers creating an account without an invite.
        Store.clear()
        a = launch()
        a.click(R.id.btn_create)
        waitFor("ID card") { a.shown(R.id.idcard) }
        // Only the id's format is checked here. Whether this plain account gets a trial depends on
        // earlier accounts from the same address.
        assertTrue(Fmt.isValidId(Store.accountId!!))
    }

    @Test fun `3 ID card copies, shares and waits for the saved box`() {
        val a = launch()
        a.click(R.id.btn_invite_toggle)
        a.type(R.id.invite, INVITE)
        a.click(R.id.btn_create_invite)
        waitFor("ID card") { a.shown(R.id.idcard) && a.spinnerCount() > 0 }
        val id = Store.accountId!!
        // Until the saved box is ticked, the app holds back three things: continuing, connecting
        // and paying by bitcoin. Connecting reports need_saved_connect instead.
        assertFalse(a.findViewById<Button>(R.id.btn_id_continue).isEnabled)
        a.click(R.id.btn_connect)
        assertEquals(a.s(R.string.need_saved_connect), a.text(R.id.main_status))
        a.click(R.id.btn_banner_pay)
        assertFalse(a.findViewById<Button>(R.id.btn_pay_btc).isEnabled)

        a.click(R.id.btn_id_copy)
        // The clipboard gets the raw id, not the grouped form, and the clip is flagged as
        // sensitive.
        assertEquals(id, clip()!!.getItemAt(0).text)
        assertTrue(clip()!!.description.extras!!.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        a.click(R.id.btn_id_share)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(id))
        // With checkActivities(true), Robolectric throws when no activity resolves the chooser.
        // The second share is then expected to put the id on the emptied clipboard instead.
        app.getSystemService(ClipboardManager::class.java).clearPrimaryClip()
        shadowOf(app).checkActivities(true)
        a.click(R.id.btn_id_share)
        assertEquals(id, clip()!!.getItemAt(0).text)

        // Ticking the box writes Store.idSaved and enables payment at once, without running the
        // looper.
        a.findViewById<CheckBox>(R.id.idcard_saved).isChecked = true
        assertTrue(Store.idSaved)
        assertTrue(a.findViewById<Button>(R.id.btn_pay_btc).isEnabled)
        a.click(R.id.btn_id_continue)
        assertFalse(a.shown(R.id.idcard))
        // Turned off again so the following connect can start activities without a resolvable
        // target.
        shadowOf(app).checkActivities(false)
        a.click(R.id.btn_connect)
        waitFor("tunnel") { TunnelManager.currentState() == Tunnel.State.UP }
    }

    @Test fun `4 account view, banners and refresh on resume and every 30 s`() {
        var a = loggedIn()
        val id = Store.accountId!!
        assertTrue(a.text(R.id.expires).isNotEmpty())
        // The device key is shown as the first 12 characters of the public key followed by an
        // ellipsis.
        waitFor("device key") { a.text(R.id.devkey) == Store.publicKey!!.take(12) + "…" }
        assertEquals(a.s(R.string.trial_left, a.s(R.string.dur_hm, 24L, 0L)), a.text(R.id.banner_title))
        assertFalse(a.shown(R.id.btn_extend))

        // The account is made paid at the stub only. The new activity's pause and resume then
        // refreshes it, and the screen swaps the banner for the extend button.
        stub.markPaid(id, 1)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        a = controller.get()
        controller.pause().resume()
        waitFor("paid account") { !a.shown(R.id.banner) && a.shown(R.id.btn_extend) }
        // The extend button toggles the payment card and changes its own label to btn_extend_hide.
        a.click(R.id.btn_extend)
        assertTrue(a.shown(R.id.pay_section))
        assertEquals(a.s(R.string.btn_extend_hide), a.text(R.id.btn_extend))

        Store.clear()
        // The trial is shortened to 2 seconds for one new account. The old length is put back in
        // finally so the other tests still get the normal trial.
        val trial = stub.trialSeconds
        stub.trialSeconds = 2
        try {
            a = loggedIn()
        } finally {
            stub.trialSeconds = trial
        }
        // Remaining time is rounded up to whole minutes, so 2 seconds shows as dur_m 1. In the
        // same way, Fmt.remainingHm turns 61 seconds into 0 h 2 m.
        assertEquals(a.s(R.string.trial_left, a.s(R.string.dur_m, 1L)), a.text(R.id.banner_title))
        // Sleeps in real time so the stub, which runs on the wall clock, sees the trial as over.
        // Then the looper's clock is moved 30 seconds so the periodic refresh fires.
        Thread.sleep(2_100)
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        waitFor("trial ended") { a.text(R.id.banner_title) == a.s(R.string.trial_ended) }

        Store.clear()
        // noTrialAccount takes this address's trial. The account it returns is shown as inactive,
        // and creating one more through the button then shows no_trial.
        a = loginWith(noTrialAccount().id)
        assertEquals(a.s(R.string.account_inactive), a.text(R.id.banner_title))
        Store.clear()
        a = launch()
        a.click(R.id.btn_create)
        waitFor("no trial") { a.shown(R.id.banner) }
        assertEquals(a.s(R.string.no_trial), a.text(R.id.banner_title))
    }

    /**
     * Registration stores a key pair, its creation time and the addresses, and the stub lists
     * exactly this public key for the account.
     */
    @Test fun `5 device registration, and a running tunnel follows new addresses`() {
        val a = loggedIn()
        waitFor("registered") { Store.ip4 != null }
        val id = Store.accountId!!
        val pub = Store.publicKey!!
        assertNotNull(Store.privateKey)
        assertTrue(Store.keyCreated > 0)
        assertEquals(listOf(pub), Api.account(id).devices.map { it.publicKey })
        a.click(R.id.btn_connect)
        waitFor("tunnel") { TunnelManager.currentState() == Tunnel.State.UP }
        val ip4 = Store.ip4
        val upSince = TunnelManager.upSince
        // The device is removed at the stub behind the app's back. The next launch registers the
        // same key again and gets a new address. Because the tunnel was up, it is brought up
        // again, which changes upSince.
        Api.removeDevice(id, pub)
        Thread.sleep(5) // a new upSince tells that the tunnel was brought up again
        launch()
        waitFor("new address") { Store.ip4 != ip4 && TunnelManager.upSince != upSince }
        assertEquals(pub, Store.publicKey)
        assertEquals(Tunnel.State.UP, TunnelManager.currentState())
    }

    @Test fun `6 payment card - currency, months, pay links, bank details, saved ID first`() {
        // Uses up this address's trial first, so the account created by the button is inactive and
        // shows its payment card straight away.
        noTrialAccount()
        val a = launch()
        a.click(R.id.btn_create)
        waitFor("pay card") { a.shown(R.id.pay_section) }
        val id = Store.accountId!!
        assertEquals(a.s(R.string.pay_need_saved), a.text(R.id.pay_status))
        // With the box unticked, a payment button opens no checkout and shows the ID card again.
        a.findViewById<CheckBox>(R.id.idcard_saved).isChecked = false
        a.click(R.id.btn_pay_btc)
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(a.shown(R.id.idcard))
        a.findViewById<CheckBox>(R.id.idcard_saved).isChecked = true

        // The month count survives a currency switch: 1 month for 150 CZK, plus one month, then
        // EUR gives 2 months for 12 EUR. The card button carries the same total.
        a.click(R.id.btn_cur_czk)
        assertEquals("1 month for 150 CZK", a.text(R.id.pay_months))
        a.click(R.id.btn_months_plus)
        a.click(R.id.btn_cur_eur)
        assertEquals("2 months for 12 EUR", a.text(R.id.pay_months))
        assertEquals(a.s(R.string.pay_card_amount, "12 EUR"), a.text(R.id.btn_card))
        // Each payment method opens a checkout page by ACTION_VIEW. Blanking pay_status between
        // rounds makes the next waitFor see a fresh pay_opened text, not the previous one.
        for (button in intArrayOf(R.id.btn_pay_btc, R.id.btn_card, R.id.btn_pay_topup)) {
            a.click(button)
            waitFor("checkout") { a.text(R.id.pay_status) == a.s(R.string.pay_opened) }
            val view = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertTrue(view.dataString!!.startsWith("https://checkout.vpn-service.example/pay/"))
            a.type(R.id.pay_status, "")
        }
        a.click(R.id.btn_cur_czk)
        a.click(R.id.pay_bank_toggle)
        // The bank details for CZK include the IBAN and a payment message that carries the account
        // id.
        assertTrue(a.text(R.id.pay_bank).contains(a.s(R.string.bank_iban, "CZ6520100000002400123456")))
        assertTrue(a.text(R.id.pay_bank).contains(a.s(R.string.bank_message, id)))
        // Opening a checkout does not pay, so the account stays inactive at the stub.
        assertFalse(Api.account(id).active)
    }

    @Test fun `7 server list - verified, cached, fallback with a note, choice kept by name`() {
        var a = loggedIn()
        val spinner = a.findViewById<Spinner>(R.id.server)
        assertEquals("cz-prg-1 · Prague", spinner.adapter.getItem(0))
        // Servers keep the order they were served in, and the third one is marked offline in its
        // label.
        assertEquals("nl-ams-1 · Amsterdam · " + a.s(R.string.offline), spinner.adapter.getItem(2))
        assertNotNull(Store.cachedServers())
        spinner.setSelection(1)
        // The selection listener runs through the main looper, so it is idled before Store.server
        // is checked. The choice is kept as the server's name.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("de-fra-1", Store.server)

        val key = System.getProperty("dorderel.signing.key")
        // With another verification key, the freshly fetched list fails its signature check. The
        // app then falls back to the cached list and reports both err_signature and
        // using_cached_list. The property is restored in finally.
        System.setProperty("dorderel.signing.key", "xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=")
        try {
            a = launch()
            waitFor("fallback") { a.text(R.id.main_status).contains(a.s(R.string.using_cached_list)) }
            assertTrue(a.text(R.id.main_status).startsWith(a.s(R.string.err_signature)))
            // The earlier choice is found again by name in the cached list, so position 1 stays
            // selected.
            assertEquals(1, a.findViewById<Spinner>(R.id.server).selectedItemPosition)
        } finally {
            System.setProperty("dorderel.signing.key", key)
        }
    }

    @Test fun `8 connect and disconnect, refused VPN consent`() {
        val a = loggedIn()
        waitFor("registered") { Store.ip4 != null }
        // A non-null prepare intent means VPN consent is still missing, so connecting starts the
        // consent activity for a result.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE")) // consent not given yet
        a.click(R.id.btn_connect)
        val consent = shadowOf(a).nextStartedActivityForResult
        // Cancelling consent shows err_vpn_denied and records VPN_DENIED as the last error.
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertEquals(a.s(R.string.err_vpn_denied), a.text(R.id.main_status))
        assertEquals("VPN_DENIED", Store.lastError)

        ShadowVpnService.setPrepareResult(null)
        a.click(R.id.btn_connect)
        // The state reads connecting as soon as the tunnel is started. It stays connecting while
        // no handshake has arrived within the first 20 seconds.
        assertEquals(a.s(R.string.connecting), a.text(R.id.state))
        waitFor("stats") { a.text(R.id.transfer) == a.s(R.string.transfer_value, "0 B", "0 B") }
        assertEquals(a.s(R.string.btn_disconnect), a.text(R.id.btn_connect))
        assertEquals(a.s(R.string.waiting), a.text(R.id.handshake))
        assertEquals(a.s(R.string.connecting), a.text(R.id.state))
        // The ks_state line shows both switches off while connected. After disconnecting it
        // changes to the ks_when_connected text.
        assertEquals(a.s(R.string.ks_state, a.s(R.string.off), a.s(R.string.off)), a.text(R.id.ks_state))
        a.click(R.id.btn_connect)
        waitFor("down") { a.text(R.id.state) == a.s(R.string.disconnected) }
        assertEquals(a.s(R.string.ks_when_connected), a.text(R.id.ks_state))
    }

    @Test fun `9 check IP`() {
        val a = loggedIn()
        a.click(R.id.btn_ip_check)
        // The stub answers with the address the request came from, which is loopback in this JVM.
        waitFor("ip") { a.text(R.id.ip_value) == "127.0.0.1" }
        assertEquals(a.s(R.string.your_ip), a.text(R.id.ip_label))
    }

    @Test fun `10 open VPN settings from the main screen and About`() {
        val a = loggedIn()
        a.click(R.id.btn_vpn_settings)
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(app).nextStartedActivity.action)
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        about.findViewById<Button>(R.id.btn_vpn_settings).performClick()
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun `11 update offer - download, later, at most daily`() {
        // updateTried is a static flag, so it is reset through reflection. Otherwise an earlier
        // test in the same process could already have used up the check.
        MainActivity::class.java.getDeclaredField("updateTried").apply { isAccessible = true }.set(null, false)
        var a = loggedIn()
        waitFor("update") { a.shown(R.id.update_box) }
        // The stub offers 0.3.0, which is newer than the running 0.2.2-beta, with its notes and a
        // hash prefix.
        assertEquals(a.s(R.string.update_title, "0.3.0"), a.text(R.id.update_title))
        assertEquals("Faster reconnects and a clearer trial banner.", a.text(R.id.update_notes))
        assertTrue(a.text(R.id.update_hash).startsWith(a.s(R.string.update_sha, "9f2c")))
        assertTrue(Store.lastUpdateCheck > 0)
        // Download opens the offered APK address. Later hides the box and stores the dismissed
        // version, so a new launch does not show the offer again.
        a.click(R.id.btn_update_download)
        assertEquals("https://vpn-service.example/dl/dorderel-0.3.0.apk", shadowOf(app).nextStartedActivity.dataString)
        a.click(R.id.btn_update_later)
        assertFalse(a.shown(R.id.update_box))
        assertEquals("0.3.0", Store.dismissedUpdate)
        a = launch()
        assertFalse(a.shown(R.id.update_box))
    }

    @Test fun `12 log out after the confirm dialog`() {
        // Logging out while connected must take the tunnel down first. The confirm dialog's
        // positive button has to be pressed before anything happens.
        val a = loggedIn()
        waitFor("registered") { Store.ip4 != null }
        val id = Store.accountId!!
        a.click(R.id.btn_connect)
        waitFor("tunnel") { TunnelManager.currentState() == Tunnel.State.UP }
        a.click(R.id.btn_logout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("login screen") { a.shown(R.id.login) }
        assertEquals(Tunnel.State.DOWN, TunnelManager.currentState())
        assertNull(Store.accountId)
        assertNull(Store.privateKey)
        // The device is deleted at the stub as well, besides the account and key being cleared
        // locally.
        assertEquals(emptyList<Api.Device>(), Api.account(id).devices)
    }

    @Test fun `13 About - version and the diagnostics report, copied`() {
        Store.accountId = Api.createAccount(INVITE).id
        // Records a NO_INTERNET error with its time, which the diagnostics report has to show
        // later.
        Errors.report(UnknownHostException("x"))
        // The main screen closes while its refresh waits for the stub: the cancelled request is no failure.
        val main = synchronized(stub) { Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy().get() }
        // Waits for the destroyed screen's refresh to settle. The report below must still name the
        // NO_INTERNET error, so the cancelled request recorded none.
        waitFor("refresh cancelled") { main.text(R.id.main_status) == main.s(R.string.err_unknown) }
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals(about.getString(R.string.about_text, "0.2.2-beta"), about.findViewById<android.widget.TextView>(R.id.about_text).text.toString())
        about.findViewById<Button>(R.id.btn_diag).performClick()
        val diag = about.findViewById<android.widget.TextView>(R.id.diag)
        waitFor("diagnostics") { diag.text.isNotEmpty() }
        // The report starts with the version name and, in brackets, the version code.
        assertTrue(diag.text.startsWith("Dorderel for Android 0.2.2-beta (4)"))
        assertTrue(diag.text.contains("Last error: NO_INTERNET UnknownHostException at "))
        // Tapping the diagnostics button also copies the whole report to the clipboard.
        assertEquals(diag.text.toString(), clip()!!.getItemAt(0).text)
    }

    @Test fun `14 always-on - the system starts the VPN service and the tunnel comes up from Store`() {
        loggedIn()
        waitFor("registered") { Store.ip4 != null }
        // Starts the backend's VPN service the way the system does for always-on, without any
        // activity. The tunnel then comes up from the account, key and server kept in Store.
        Robolectric.buildService(GoBackend.VpnService::class.java).create().startCommand(0, 1)
        waitFor("tunnel") { TunnelManager.currentState() == Tunnel.State.UP }
        assertEquals(Store.server, TunnelManager.serverName)
    }

    @Test fun `15 status notification while the tunnel is up`() {
        val a = loggedIn()
        waitFor("registered") { Store.ip4 != null }
        a.click(R.id.btn_connect)
        waitFor("tunnel") { TunnelManager.currentState() == Tunnel.State.UP }
        // Bringing the tunnel up starts StatusService, but Robolectric only records that start.
        // The service is built from the recorded intent so its notification can be inspected.
        val started = shadowOf(app).nextStartedService
        assertEquals(StatusService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(StatusService::class.java, started).create().startCommand(0, 1).get()
        val note = shadowOf(service).lastForegroundNotification
        // The title is notify_connecting because no handshake with the stub's endpoint ever
        // arrives.
        assertEquals(a.s(R.string.notify_connecting), shadowOf(note).contentTitle)
        TunnelManager.down()
        // Taking the tunnel down stops StatusService.
        assertEquals(StatusService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
