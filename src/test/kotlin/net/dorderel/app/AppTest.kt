package net.dorderel.app

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.wireguard.android.backend.Tunnel
import org.junit.After
import org.junit.Before
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stub.StubServer

/** Starts the app from its manifest against the stub API server, which runs in this JVM. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val stub = StubServer(0).apply { install() }
        const val INVITE = "SPRING-FRIENDS"
    }

    val app get() = RuntimeEnvironment.getApplication()

    /** As on a phone whose user has granted notifications and VPN consent before. */
    @Before fun granted() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowVpnService.setPrepareResult(null)
    }

    @After fun tunnelDown() {
        if (TunnelManager.currentState() == Tunnel.State.UP) TunnelManager.down()
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Runs the main looper until the condition holds (the API calls run on real threads). */
    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** A new account (with an invite: a trial), logged in on the main screen through the login form. */
    fun loggedIn(invite: String? = INVITE): MainActivity = loginWith(Api.createAccount(invite).id)

    fun loginWith(id: String): MainActivity {
        val a = launch()
        a.type(R.id.account, id)
        a.click(R.id.btn_login)
        waitFor("login") { a.shown(R.id.main) && a.spinnerCount() > 0 }
        return a
    }

    /** A plain account that got no trial: the first plain one from this address takes it. */
    fun noTrialAccount(): Api.Account {
        while (true) Api.createAccount(null).let { if (!it.trial) return it }
    }

    fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun MainActivity.type(id: Int, s: String) = findViewById<TextView>(id).setText(s)
    fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    fun MainActivity.spinnerCount() = findViewById<android.widget.Spinner>(R.id.server).adapter?.count ?: 0
}
