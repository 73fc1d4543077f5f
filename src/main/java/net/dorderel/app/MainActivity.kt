/*
 * Runs the app's single main screen: login or account creation, the account summary with its
 * banner and payment card, the server list, the tunnel switch, the update notice and logout. The
 * account, the server list and the UI toggles live in fields. The toggles go into the instance
 * bundle so they survive recreation. Network and tunnel calls run in lifecycleScope coroutines on
 * Dispatchers.IO, and their results are drawn back on the main thread. Tunnel state arrives
 * through stateListener into renderState, which also starts the stats polling. toggle must fill
 * pendingConfig before connect, which the permission callback may call, can use it.
 */
package net.dorderel.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.dorderel.app.Api.Account
import net.dorderel.app.Api.Payment
import net.dorderel.app.Api.Server
import net.dorderel.app.Api.Update
import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Picks the text colour in color(). renderPayment also treats the WARN colour on pay_status as
     * the mark of its own "save your ID first" hint.
     */
    private enum class Tone { OK, ERR, WARN, MUTED }

    /**
     * Indexes match the spinner positions, because bindServers builds the adapter from this list
     * in the same order. The spinner listener and toggle both index into it by position.
     */
    private var servers: List<Server> = emptyList()
    /**
     * Last known account. It is null before login and after logout, so most handlers skip
     * rendering through account?.let.
     */
    internal var account: Account? = null
    /**
     * Guards login and create against a second start while one is running. It is set only through
     * setLoginBusy.
     */
    private var busy = false
    /**
     * The 30-second countdown loop. startTicker replaces it and onPause cancels it.
     */
    private var tickJob: Job? = null
    /**
     * Tunnel config and server built by toggle. connect reads it, either directly or after the VPN
     * permission result.
     */
    private var pendingConfig: Pair<Config, Server>? = null

    // Přepínače podsekcí.
    internal var idCardOpen = false
    /**
     * Opens the payment card for a paid, active account; placePayment reads it.
     */
    private var extendOpen = false
    /**
     * Shows the bank-transfer details inside the payment card.
     */
    private var bankOpen = false
    /**
     * Opens the payment card during a trial; only the banner's pay button sets it.
     */
    private var payOpen = false
    /**
     * Chosen number of months. The buttons may push it out of range, and renderPayment clamps it
     * to 1..maxMonths before it is shown.
     */
    private var months = 1
    /**
     * True while a payment link is being fetched; renderPayment then disables the pay buttons.
     */
    private var payBusy = false
    /**
     * Set only by create when the new account is neither active nor on trial. It selects the
     * no-trial banner.
     */
    private var noTrial = false
    /**
     * renderLink compares each new link state with this one, so its status messages are posted or
     * cleared once per transition rather than on every poll.
     */
    private var lastLink = Link.DOWN // předchozí stav linky — kvůli hlášení přechodů

    /** Stav tunelu může přijít z jiného vlákna; kreslí se na UI vlákně. */
    private val stateListener: (Tunnel.State) -> Unit = { s ->
        runOnUiThread { if (!isDestroyed) renderState(s) }
    }

    /**
     * Each call looks the view up again; nothing is cached.
     */
    private fun v(id: Int): View = findViewById(id)

    internal fun t(id: Int): TextView = findViewById(id)

    private fun b(id: Int): Button = findViewById(id)

    /**
     * Registered as a field initializer so it exists before the activity starts, which the
     * Activity Result API requires. A granted result goes on to connect, which uses pendingConfig.
     */
    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) connect()
        else {
            // A refused VPN consent is recorded and shown, and the tunnel is not started.
            Store.recordError("VPN_DENIED")
            status(R.id.main_status, getString(R.string.err_vpn_denied), Tone.ERR)
        }
    }

    // ---- Životní cyklus --------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Restores the toggles after recreation. Missing keys give false, and months falls back to
        // 1.
        savedInstanceState?.let {
            idCardOpen = it.getBoolean("idcard")
            extendOpen = it.getBoolean("extend")
            bankOpen = it.getBoolean("bank")
            payOpen = it.getBoolean("pay")
            months = it.getInt("months", 1)
            noTrial = it.getBoolean("notrial")
        }

        // The same build version string is compared against offered updates in showUpdate.
        t(R.id.version).text = getString(R.string.version_line, "0.2.2-beta")

        // Android 13+ vyžaduje souhlas s oznámeními.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The permission is only requested here. The result, under request code 8, is not
            // handled in this class.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 8)
        }

        v(R.id.btn_login).setOnClickListener { login() }
        // The keyboard's Go action logs in and returns true to consume the event; any other action
        // is left to the default handling.
        findViewById<EditText>(R.id.account).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) { login(); true } else false
        }

        v(R.id.btn_create).setOnClickListener { create(null) }
        v(R.id.btn_invite_toggle).setOnClickListener {
            // Flips the invite box based on its current visibility.
            shown(R.id.invite_box, v(R.id.invite_box).visibility == View.GONE)
        }
        v(R.id.btn_create_invite).setOnClickListener {
            create(t(R.id.invite).text.toString())
        }

        // Karta s ID: kopíruje/sdílí a zavřít jde, až když je ID uložené —
        // pokračovat povolí až zaškrtávátko.
        v(R.id.btn_id_copy).setOnClickListener { copyId() }
        v(R.id.btn_copy).setOnClickListener { copyId() }
        v(R.id.btn_id_share).setOnClickListener { shareId() }
        // Persists the flag, enables Continue to match, and re-renders the payment card so the pay
        // buttons follow the flag.
        findViewById<CheckBox>(R.id.idcard_saved).setOnCheckedChangeListener { _, checked ->
            Store.idSaved = checked
            enable(R.id.btn_id_continue, checked)
            account?.let { renderPayment(it) }
        }
        // The check is repeated here because Store.idSaved is the source of truth, not the
        // button's enabled state.
        v(R.id.btn_id_continue).setOnClickListener {
            if (Store.idSaved) {
                idCardOpen = false
                shown(R.id.idcard, false)
            }
        }

        // An explicit currency choice overrides the locale default in currency().
        v(R.id.btn_cur_czk).setOnClickListener {
            Store.currency = "CZK"
            account?.let { renderPayment(it) }
        }
        v(R.id.btn_cur_eur).setOnClickListener {
            Store.currency = "EUR"
            account?.let { renderPayment(it) }
        }
        v(R.id.btn_months_minus).setOnClickListener {
            // It may drop to 0. renderPayment clamps it back to 1, and the minus button is
            // disabled at 1 anyway.
            months--
            account?.let { renderPayment(it) }
        }
        v(R.id.btn_months_plus).setOnClickListener {
            months++
            account?.let { renderPayment(it) }
        }
        // A null month count means a top-up; card selects card payment instead of bitcoin.
        v(R.id.btn_pay_btc).setOnClickListener { pay(months, card = false) }
        v(R.id.btn_pay_topup).setOnClickListener { pay(null, card = false) }
        v(R.id.btn_card).setOnClickListener { pay(months, card = true) }
        v(R.id.pay_bank_toggle).setOnClickListener {
            bankOpen = !bankOpen
            account?.let { renderPayment(it) }
        }
        // payOpen makes placePayment show the card for a trial. The scroll is posted, so it
        // measures after the card becomes visible.
        v(R.id.btn_banner_pay).setOnClickListener {
            payOpen = true
            account?.let { renderAccount(it) }
            scrollTo(R.id.pay_section)
        }
        // Re-renders so both the button label and the card's visibility follow the toggle.
        v(R.id.btn_extend).setOnClickListener {
            extendOpen = !extendOpen
            account?.let { renderAccount(it) }
        }

        v(R.id.btn_connect).setOnClickListener { toggle() }
        v(R.id.btn_ip_check).setOnClickListener { checkIp() }
        v(R.id.btn_vpn_settings).setOnClickListener { openVpnSettings() }
        v(R.id.btn_about).setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }
        v(R.id.btn_logout).setOnClickListener { confirmLogout() }

        // Remembers the dismissed version. showUpdate hides that exact version until a different
        // one is offered.
        v(R.id.btn_update_later).setOnClickListener {
            Store.dismissedUpdate = currentUpdate()?.version
            shown(R.id.update_box, false)
        }
        v(R.id.btn_update_download).setOnClickListener {
            currentUpdate()?.let { openUrl(it.url, R.id.main_status) }
        }

        // A selection is persisted by server name, not by position, so it survives list
        // reordering.
        findViewById<Spinner>(R.id.server).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                servers.getOrNull(pos)?.let { Store.server = it.name }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        // onDestroy clears this only if it is still this instance's listener, so a newer
        // activity's listener is never removed.
        TunnelManager.onState = stateListener

        // Draws the cached account and servers right away. onResume then fetches fresh data
        // through refresh.
        if (Store.accountId != null) {
            // Karta s ID se při novém spuštění otevře, dokud ID není uložené.
            if (savedInstanceState == null && !Store.idSaved) idCardOpen = true
            showMain()
            account = Api.cachedAccount()
            servers = Api.cachedServers() ?: emptyList()
            bindServers()
            account?.let { renderAccount(it) }
        } else {
            showLogin()
        }
    }

    /**
     * The keys must match the ones read back in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("idcard", idCardOpen)
        outState.putBoolean("extend", extendOpen)
        outState.putBoolean("bank", bankOpen)
        outState.putBoolean("pay", payOpen)
        outState.putInt("months", months)
        outState.putBoolean("notrial", noTrial)
    }

    /**
     * Draws the current tunnel state synchronously, which restarts stats polling if the tunnel is
     * up. It then refreshes the account, restarts the ticker and checks for updates.
     */
    override fun onResume() {
        super.onResume()
        renderState(TunnelManager.currentState())
        if (Store.accountId != null) refresh()
        startTicker()
        checkUpdate()
    }

    /**
     * Both loops stop while the screen is hidden. onResume restarts the ticker and, through
     * renderState, the stats loop.
     */
    override fun onPause() {
        super.onPause()
        tickJob?.cancel()
        statsJob?.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        statsJob?.cancel()
        // Identity comparison, so only this instance's own lambda is detached.
        if (TunnelManager.onState === stateListener) TunnelManager.onState = null
    }

    // ---- Přepínače obrazovek --------------------------------------------

    private fun showLogin() {
        shown(R.id.login, true)
        shown(R.id.main, false)
    }

    /**
     * Last tunnel state drawn. renderState resets the shown IP only when the state differs from
     * this.
     */
    private var shownState: Tunnel.State? = null
    /**
     * Polls tunnel stats every 1.5 s while the tunnel is up. renderState restarts it.
     */
    private var statsJob: Job? = null

    internal fun showMain() {
        shown(R.id.login, false)
        shown(R.id.main, true)
    }

    // ---- Stavové zprávy -------------------------------------------------

    private fun status(id: Int, msg: String, tone: Tone = Tone.OK) {
        t(id).text = msg
        t(id).setTextColor(color(tone))
    }

    private fun color(tone: Tone) = getColor(
        when (tone) {
            Tone.OK -> R.color.ok
            Tone.ERR -> R.color.seal
            Tone.WARN -> R.color.amber
            Tone.MUTED -> R.color.ink2
        }
    )

    /**
     * Turns any throwable into a localized message in error colour.
     */
    internal fun fail(id: Int, e: Throwable) =
        status(id, Errors.describe(this, e), Tone.ERR)

    // ---- Pomocníci -------------------------------------------------------

    private fun shown(id: Int, show: Boolean) {
        v(id).visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Disabled views are also dimmed to 40 % alpha, because a plain isEnabled change may not look
     * different with custom backgrounds.
     */
    private fun enable(id: Int, on: Boolean) {
        v(id).isEnabled = on
        v(id).alpha = if (on) 1f else 0.4f
    }

    /**
     * Converts dp to pixels, truncating. For example, 12 at density 2.0 gives 24.
     */
    private fun dp(x: Int) = (x * resources.displayMetrics.density).toInt()

    /**
     * Posune obsah na blok `id`; jeho pozici sečte přes rodiče až ke ScrollView.
     */
    private fun scrollTo(id: Int) {
        // The work is posted so it runs after pending visibility changes have been laid out. Top
        // offsets are summed up the parent chain until the ScrollView. For example, a view at top
        // 40 inside a container at top 300 gives y = 340, then 12 dp of margin is subtracted and
        // the result is kept at 0 or more.
        val root = findViewById<ScrollView>(R.id.scroll)
        root.post {
            var y = 0
            var item: View? = v(id)
            while (item != null && item !== root) {
                y += item.top
                item = item.parent as? View
            }
            root.smoothScrollTo(0, (y - dp(12)).coerceAtLeast(0))
        }
    }

    /**
     * Epoch seconds, the same unit as Account.expires.
     */
    private fun nowSec() = System.currentTimeMillis() / 1000

    // ---- Přihlášení ------------------------------------------------------

    internal fun setLoginBusy(on: Boolean) {
        busy = on
        for (id in intArrayOf(R.id.btn_login, R.id.btn_create, R.id.btn_create_invite)) {
            enable(id, !on)
        }
    }

    /**
     * The ID is normalized before validation. An invalid ID is rejected locally without setting
     * busy or making any network call.
     */
    private fun login() {
        if (busy) return
        val id = Fmt.normalizeId(t(R.id.account).text.toString())
        if (!Fmt.isValidId(id)) {
            status(R.id.login_status, getString(R.string.err_id_format), Tone.ERR)
            return
        }
        setLoginBusy(true)
        status(R.id.login_status, getString(R.string.working), Tone.MUTED)
        lifecycleScope.launch { loginCoroutine(id, this@MainActivity) }
    }

    /**
     * The invite text is passed as typed; the plain create button passes null.
     */
    private fun create(invite: String?) {
        if (busy) return
        setLoginBusy(true)
        status(R.id.login_status, getString(R.string.working), Tone.MUTED)
        lifecycleScope.launch {
            try {
                val acc = withContext(Dispatchers.IO) { createAccountFetch(invite) }
                // A malformed ID from the server is raised as a JSON error, so fail shows it and
                // nothing is stored.
                if (!Fmt.isValidId(acc.id)) throw JSONException("id")
                Store.accountId = acc.id
                // Nové ID ještě nikdo nemá uložené.
                Store.idSaved = false
                account = acc
                idCardOpen = true
                // True when the server created the account with neither an active subscription nor
                // a trial.
                noTrial = !(acc.active || acc.trial)
                // Unchecking fires the checkbox listener, which writes false to Store.idSaved
                // again and re-renders payment.
                findViewById<CheckBox>(R.id.idcard_saved).isChecked = false
                t(R.id.login_status).text = ""
                showMain()
                renderAccount(acc)
                // Posted scrolling lands on the ID card after renderAccount has made it visible.
                scrollTo(R.id.idcard)
                // Klíč se registruje jen u aktivního účtu.
                if (acc.active) registerDevice(acc)
                loadServers()
            } catch (e: Exception) {
                fail(R.id.login_status, e)
            } finally {
                // Runs on success and failure alike, so the login buttons are always re-enabled.
                setLoginBusy(false)
            }
        }
    }

    /**
     * Held so refresh can tell whether a run is still active.
     */
    private var refreshJob: Job? = null
    /**
     * Time of the last successful server fetch in milliseconds. 0 means never, which makes the
     * list stale at once.
     */
    private var serversAt = 0L

    /**
     * Does nothing before login. A fetch failure keeps the old account and shows the error. For an
     * unknown account, a main-screen specific message replaces the generic one.
     */
    private fun refresh() {
        val id = Store.accountId ?: return
        // Refresh se spouští z více míst; běžící se nezdvojuje.
        // refresh is called from resume, the ticker and the connect path; a run already in
        // progress is reused rather than started twice.
        if (refreshJob?.isActive == true) return

        refreshJob = lifecycleScope.launch {
            var acc: Account? = null
            try {
                acc = withContext(Dispatchers.IO) { loginAccountFetch(id) }
            } catch (e: Exception) {
                val info = Errors.report(e)
                status(R.id.main_status, Errors.message(this@MainActivity, info), Tone.ERR)
                if (info.kind == ErrKind.UNKNOWN_ACCOUNT)
                    status(R.id.main_status, getString(R.string.err_unknown_account_main), Tone.ERR)
            }
            acc?.let {
                account = it
                renderAccount(it)
                if (it.active) registerDevice(it)
            }
            // Runs even when the account fetch failed. The list is reloaded when it is empty or
            // older than 15 minutes (900,000 ms).
            if (servers.isEmpty() || System.currentTimeMillis() - serversAt > 15 * 60 * 1000L) {
                loadServers()
            }
        }
    }

    /**
     * Device registration runs on IO. The device line is redrawn whether or not the addresses
     * changed.
     */
    internal suspend fun registerDevice(acc: Account) {
        try {
            // The tunnel-side registration runs only when DeviceReg.ensure returns true and the
            // tunnel is currently up.
            val addressesChanged = withContext(Dispatchers.IO) { DeviceReg.ensure(acc) }
            renderDevices(acc)
            if (addressesChanged && TunnelManager.currentState() == Tunnel.State.UP) {
                // Re-applies the stored config so the running tunnel picks up the new addresses.
                withContext(Dispatchers.IO) { TunnelManager.upFromStore() }
            }
        } catch (e: Exception) {
            fail(R.id.main_status, e)
        }
    }

    private fun renderDevices(acc: Account) {
        // Shows the first 12 characters of the public key plus an ellipsis, or the not-registered
        // text when there is no key.
        t(R.id.devkey).text = Store.publicKey?.take(12)?.plus("…") ?: getString(R.string.not_registered)
        if (acc.active) {
            // Počítají se klíče známé serveru a vlastní klíč, má-li už adresu.
            val shown = (acc.devices.map { it.publicKey } + listOfNotNull(
                Store.publicKey.takeIf { Store.ip4 != null }
            )).distinct().size
            status(R.id.main_status, getString(R.string.devices_count, shown, acc.maxDevices))
        } else {
            // An inactive account shows no device count.
            t(R.id.main_status).text = ""
        }
    }

    /**
     * Fills every account-dependent part of the screen. The banner and payment card are drawn last
     * from the same account.
     */
    internal fun renderAccount(acc: Account) {
        t(R.id.acct).text = Fmt.groupId(acc.id)
        val s = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
            .format(Date(acc.expires * 1000))
        // expires is in seconds, hence the ×1000 for Date. An inactive account gets the expired
        // wording.
        t(R.id.expires).text = if (acc.active) s else getString(R.string.expired_suffix, s)
        renderDevices(acc)

        shown(R.id.idcard, idCardOpen)
        if (idCardOpen) {
            t(R.id.idcard_id).text = Fmt.groupId(acc.id)
            val saved = findViewById<CheckBox>(R.id.idcard_saved)
            // The checkbox is written only when it differs, so its listener does not fire a
            // redundant re-render.
            if (saved.isChecked != Store.idSaved) saved.isChecked = Store.idSaved
            enable(R.id.btn_id_continue, Store.idSaved)
        }

        // The extend button exists only for active, non-trial accounts.
        shown(R.id.btn_extend, acc.active && !acc.trial)
        t(R.id.btn_extend).text = getString(
            if (extendOpen) R.string.btn_extend_hide else R.string.btn_extend
        )

        renderBanner()
        renderPayment(acc)
    }

    // ---- Banner ----------------------------------------------------------

    private fun duration(hm: Pair<Long, Long>) =
        if (hm.first > 0) getString(R.string.dur_hm, hm.first, hm.second)
        else getString(R.string.dur_m, hm.second)

    /**
     * The branches are checked in order: running trial, ended trial, refused trial, other inactive
     * account; an active paid account gets no banner.
     */
    private fun renderBanner() {
        val acc = account
        if (acc == null) {
            shown(R.id.banner, false)
            return
        }
        val now = nowSec()
        val hm = Fmt.remainingHm(acc.expires, now)

        data class Banner(val title: String, val text: String, val tone: Tone)

        val b: Banner? = when {
            // If Fmt.remainingHm returns null, the pair 0 to 1 is used, so duration falls back to
            // the minutes-only text with 1.
            acc.trial && acc.active -> Banner(
                getString(R.string.trial_left, duration(hm ?: (0L to 1L))),
                getString(R.string.trial_left_text),
                if (acc.expires - now <= 1800) Tone.WARN else Tone.OK
            )
            acc.trial -> Banner(
                getString(R.string.trial_ended),
                getString(R.string.trial_ended_text),
                Tone.ERR
            )
            !acc.active && noTrial -> Banner(
                getString(R.string.no_trial),
                getString(R.string.no_trial_text),
                Tone.ERR
            )
            !acc.active -> Banner(
                getString(R.string.account_inactive),
                getString(R.string.account_inactive_text),
                Tone.ERR
            )
            else -> null
        }

        // Tlačítko platby v banneru jen u běžící zkušební doby, která ještě nekončí.
        shown(R.id.btn_banner_pay, acc.trial && acc.active && !trialEnding(acc))

        if (b == null) {
            shown(R.id.banner, false)
            return
        }
        shown(R.id.banner, true)
        t(R.id.banner_title).text = b.title
        t(R.id.banner_title).setTextColor(color(b.tone))
        t(R.id.banner_text).text = b.text
        shown(R.id.banner_text, b.text.isNotEmpty())
        (v(R.id.banner).background.mutate() as? GradientDrawable)
            ?.setStroke(dp(2), color(b.tone))
    }

    /**
     * Uses the same 30-minute threshold as the banner's warning colour.
     */
    private fun trialEnding(acc: Account) =
        acc.trial && acc.active && acc.expires - nowSec() <= 1800

    // ---- Karta předplatného + doplacení ---------------------------------

    /**
     * Přesune kartu platby do kotvy nahoře nebo dole a vrátí, zda je vidět.
     */
    private fun placePayment(acc: Account): Boolean {
        val top = !acc.active || trialEnding(acc)
        val need = top || (acc.trial && payOpen) || (!acc.trial && extendOpen)
        val pay = v(R.id.pay_section)
        val anchor = findViewById<LinearLayout>(if (top) R.id.pay_slot_top else R.id.pay_slot_bottom)
        if (pay.parent !== anchor) {
            (pay.parent as? ViewGroup)?.removeView(pay)
            anchor.addView(pay)
        }
        shown(R.id.pay_section, need)
        return need
    }

    /**
     * Zvolená měna, jinak podle jazyka systému: čeština → CZK, jinak EUR.
     */
    internal fun currency(): String =
        Store.currency ?: if (Resources.getSystem().configuration.locales[0]?.language == "cs") "CZK" else "EUR"

    /**
     * Returns at once when the card is hidden, so the clamp and button states below are updated
     * only for a visible card.
     */
    private fun renderPayment(acc: Account) {
        if (!placePayment(acc)) return

        val py = acc.payment
        // The intro text follows the account kind: inactive, trial or extension.
        t(R.id.pay_intro).text = getString(when {
            !acc.active -> R.string.pay_intro
            acc.trial -> R.string.pay_intro_trial
            else -> R.string.pay_intro_extend
        })

        // Zvýrazní vybranou měnu.
        val cur = currency()
        // The selected currency button gets the primary background and paper text; the other gets
        // the secondary style.
        for ((id, code) in arrayOf(R.id.btn_cur_czk to "CZK", R.id.btn_cur_eur to "EUR")) {
            val on = code == cur
            b(id).setBackgroundResource(if (on) R.drawable.btn_primary else R.drawable.btn_secondary)
            b(id).setTextColor(getColor(if (on) R.color.paper else R.color.ink))
        }

        // Počet měsíců se drží v mezích nabídky.
        val maxOffer = py?.maxMonths ?: 1
        months = months.coerceIn(1, maxOffer)
        val pm = py?.prices?.get(cur)
        val quantity = resources.getQuantityString(R.plurals.months, months, months)
        // The total is the pair's first value times months, formatted for the currency. Without a
        // price for that currency, the buttons show only the month count.
        val price = pm?.let { Fmt.price(it.first * months, cur) }
        t(R.id.pay_months).text =
            if (price != null) getString(R.string.months_price, quantity, price) else quantity
        b(R.id.btn_pay_btc).text = getString(R.string.pay_btc_amount, price ?: quantity)
        b(R.id.btn_card).text = getString(R.string.pay_card_amount, price ?: quantity)

        // The top-up button appears only when the offered top-up methods include "bitcoin".
        val topup = py?.topup?.contains("bitcoin") == true
        shown(R.id.btn_pay_topup, topup)
        shown(R.id.pay_topup_note, topup && pm != null)
        if (pm != null) {
            t(R.id.pay_topup_note).text = getString(R.string.pay_topup_note, Fmt.price(pm.first, cur))
        }
        // With no payment info, the bitcoin box is shown by default and the card and bank options
        // are hidden.
        shown(R.id.pay_btc_box, py?.has("bitcoin") ?: true)
        shown(R.id.pay_card_box, py?.has("card") ?: false)
        val bank = py?.has("bank_transfer") ?: false
        shown(R.id.pay_bank_toggle, bank)
        t(R.id.pay_bank_toggle).text = getString(if (bankOpen) R.string.bank_hide else R.string.bank_show)
        shown(R.id.pay_bank, bank && bankOpen)
        if (bank && bankOpen) {
            t(R.id.pay_bank).text = bankText(acc, py, cur)
        }
        t(R.id.pay_note).text = getString(R.string.pay_note)

        // Bez uloženého ID platit nejde.
        val ready = Store.idSaved && !payBusy
        for (id in intArrayOf(R.id.btn_pay_btc, R.id.btn_pay_topup, R.id.btn_card)) {
            enable(id, ready)
        }
        enable(R.id.btn_months_minus, months > 1)
        enable(R.id.btn_months_plus, months < maxOffer)
        // The warning is written in WARN colour. It is cleared later only if pay_status still has
        // that colour, so other pay messages stay.
        if (!Store.idSaved) {
            status(R.id.pay_status, getString(R.string.pay_need_saved), Tone.WARN)
        } else if (t(R.id.pay_status).currentTextColor == color(Tone.WARN)) {
            t(R.id.pay_status).text = ""
        }
    }

    /**
     * Without bank details, it returns the pending text. Otherwise it builds one line per known
     * field, skipping empty ones, and includes the domestic account and the variable symbol only
     * for CZK.
     */
    private fun bankText(acc: Account, py: Payment, cur: String): String {
        val b = py.bank ?: return getString(R.string.bank_pending)
        val p = py.prices[cur]
        val lines = ArrayList<String>()
        if (p != null) lines.add(getString(R.string.bank_amount, Fmt.price(p.first, cur)))
        if (cur == "CZK" && b.account.isNotEmpty()) lines.add(getString(R.string.bank_account, b.account))
        if (b.iban.isNotEmpty()) lines.add(getString(R.string.bank_iban, b.iban))
        if (b.bic.isNotEmpty()) lines.add(getString(R.string.bank_bic, b.bic))
        if (b.name.isNotEmpty()) lines.add(getString(R.string.bank_name, b.name))
        // Variabilní symbol jen u CZK.
        if (cur == "CZK" && py.vs.isNotEmpty()) lines.add(getString(R.string.bank_vs, py.vs))
        // When the payment message is empty, the account ID is used in its place.
        lines.add(getString(R.string.bank_message, py.message.ifEmpty { acc.id }))
        // The blank line separates the details from the currency-specific hint.
        lines.add("")
        lines.add(getString(if (cur == "CZK") R.string.bank_hint_czk else R.string.bank_hint_eur))
        return lines.joinToString("\n")
    }

    /**
     * A null month count requests a top-up link. An unsaved ID redirects to the ID card before the
     * busy check. The "opened" status appears only when openUrl actually started a browser.
     */
    private fun pay(months: Int?, card: Boolean) {
        val id = Store.accountId ?: return
        if (!Store.idSaved) {
            // Bez uloženého ID se nejdřív ukáže karta s ID.
            idCardOpen = true
            account?.let { renderAccount(it) }
            scrollTo(R.id.idcard)
            return
        }
        if (payBusy) return
        payBusy = true
        account?.let { renderPayment(it) }
        status(R.id.pay_status, getString(R.string.pay_opening), Tone.MUTED)
        lifecycleScope.launch {
            try {
                val url = withContext(Dispatchers.IO) { payLinkFetch(id, months, this@MainActivity, card) }
                if (openUrl(url, R.id.pay_status)) {
                    status(R.id.pay_status, getString(R.string.pay_opened), Tone.MUTED)
                }
            } catch (e: Exception) {
                fail(R.id.pay_status, e)
            } finally {
                // Always cleared, then re-rendered so the pay buttons are enabled again.
                payBusy = false
                account?.let { renderPayment(it) }
            }
        }
    }

    // ---- Odpočet zbývajícího času ---------------------------------------

    private fun startTicker() {
        // Cancels any previous loop, so only one runs. Every 30 s it redraws the banner and card
        // for the countdown and thresholds, and refreshes once an active account's expiry has
        // passed. The first pass comes after the first delay.
        tickJob?.cancel()
        tickJob = lifecycleScope.launch {
            while (isActive) {
                delay(30_000)
                account?.let {
                    renderBanner()
                    renderPayment(it)
                    if (it.active && it.expires <= nowSec()) refresh()
                }
            }
        }
    }

    // ---- ID-karta --------------------------------------------------------

    private fun copyId() {
        val id = Store.accountId ?: return
        // The ID goes in as plain text under a localized label.
        val clip = ClipData.newPlainText(getString(R.string.clip_label), id)
        // ID se ve schránce označí jako citlivé.
        clip.description.extras = PersistableBundle().apply {
            // Marks the clip sensitive, so systems that read this extra hide its preview.
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
        // If no clipboard service is returned, nothing is copied.
        getSystemService(ClipboardManager::class.java)?.setPrimaryClip(clip)
        // Android 13+ potvrzení ukazuje sám.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show()
        }
    }

    private fun shareId() {
        val id = Store.accountId ?: return
        // The send intent carries the ID inside a localized text.
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, getString(R.string.share_id_text, id))
        try {
            // A chooser is shown so the user picks the target app.
            startActivity(Intent.createChooser(send, getString(R.string.share_id_title)))
        } catch (_: ActivityNotFoundException) {
            // Bez aplikace ke sdílení se ID aspoň zkopíruje.
            copyId()
        }
    }

    // ---- Výčet serverů ---------------------------------------------------

    internal suspend fun loadServers() {
        // On success it stamps serversAt and returns early. On failure it keeps the current list,
        // falling back to cachedServersFetch only if that list is empty. serversAt is left alone,
        // so the next refresh tries again.
        try {
            servers = withContext(Dispatchers.IO) { serversFetch() }
            serversAt = System.currentTimeMillis()
            bindServers()
            return
        } catch (e: Exception) {
            // Bez seznamu se zkusí záložní zdroj.
            if (servers.isEmpty())
                servers = withContext(Dispatchers.IO) { cachedServersFetch() } ?: emptyList()
            bindServers()
            val cause = Errors.describe(this, e)
            // When a list is still available, the error gets a note that the cached list is in
            // use.
            status(R.id.main_status,
                if (servers.isNotEmpty()) cause + " " + getString(R.string.using_cached_list) else cause,
                Tone.ERR)
        }
    }

    /**
     * Empty name or location parts are skipped. For example, name "A" with an empty location and
     * offline status gives "A · " plus the offline text.
     */
    private fun serverLabel(s: Server): String {
        val head = listOf(s.name, s.location).filter { it.isNotEmpty() }.joinToString(" · ")
        return head + if (s.online) "" else " · " + getString(R.string.offline)
    }

    /**
     * Returns early when the labels match the current adapter's, which keeps the user's selection.
     * Otherwise it sets a new adapter and selects the server from pickServer. Selecting fires the
     * spinner listener, which stores that server's name.
     */
    private fun bindServers() {
        val spinner = findViewById<Spinner>(R.id.server)
        val labels = servers.map { serverLabel(it) }
        // Roletka se znovu plní jen tehdy, když se seznam změnil.
        val adapter = spinner.adapter as? ArrayAdapter<*>
        if (adapter != null &&
            (0 until adapter.count).map { adapter.getItem(it) as String } == labels
        ) return
        spinner.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, labels
        )
        // Běží-li tunel, roletka ukazuje jeho server.
        val selected = TunnelManager.pickServer(
            servers,
            if (TunnelManager.state == Tunnel.State.UP) TunnelManager.serverName ?: Store.server
            else Store.server
        )
        selected?.let { spinner.setSelection(servers.indexOf(it)) }
    }

    // ---- Tunel -----------------------------------------------------------

    private fun toggle() {
        // The checks run in order: an up tunnel is turned off; otherwise connecting needs a saved
        // ID, an active account (skipped when account is null), a selected server, and a key with
        // an IPv4 address.
        if (TunnelManager.currentState() == Tunnel.State.UP) {
            lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) { TunnelManager.down() }
                } catch (e: Exception) {
                    fail(R.id.main_status, e)
                }
            }
            return
        }
        if (!Store.idSaved) {
            // Připojit jde až s uloženým ID.
            idCardOpen = true
            account?.let { renderAccount(it) }
            status(R.id.main_status, getString(R.string.need_saved_connect), Tone.WARN)
            scrollTo(R.id.idcard)
            return
        }
        account?.let { acc ->
            if (!acc.active) {
                status(
                    R.id.main_status,
                    getString(if (acc.trial) R.string.trial_ended else R.string.err_expired),
                    Tone.ERR
                )
                scrollTo(R.id.pay_section)
                return
            }
        }
        val spinner = findViewById<Spinner>(R.id.server)
        // An empty list or no selection triggers refresh to load servers.
        val server = servers.getOrNull(spinner.selectedItemPosition) ?: run {
            status(R.id.main_status, getString(R.string.err_no_server_list), Tone.ERR)
            refresh()
            return
        }

        // Bez klíče a adresy není co uvést do konfigurace — zaregistrujeme ho napřed.
        val priv = Store.privateKey
        val ip4 = Store.ip4
        // refresh registers the device when the account is active, which provides the missing key
        // and address. The user presses connect again afterwards.
        if (priv == null || ip4 == null) {
            status(R.id.main_status, getString(R.string.registering), Tone.MUTED)
            refresh()
            return
        }

        try {
            // When prepareIntent returns an intent, the system consent screen is launched and
            // connect runs from its callback. A null result goes straight to connect.
            pendingConfig = TunnelManager.buildConfig(server, priv, ip4, Store.ip6) to server
            val intent = TunnelManager.prepareIntent(this)
            if (intent != null) vpnPermission.launch(intent) else connect()
        } catch (e: Exception) {
            fail(R.id.main_status, e)
        }
    }

    private fun connect() {
        // Returns when nothing was prepared.
        val (config, server) = pendingConfig ?: return
        // Stav „připojuji" se ukáže hned.
        lastLink = Link.CONNECTING
        renderLink(Link.CONNECTING)
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { connectTunnel(config, server) }
                // Další stav přijde přes `stateListener` → `renderState`.
            } catch (e: Exception) {
                fail(R.id.main_status, e)
                // After a failure, the real tunnel state is drawn, which sets the link back to
                // DOWN if the tunnel did not come up.
                renderState(TunnelManager.currentState())
            }
        }
    }

    /**
     * Below, an UP state arriving after DOWN shows CONNECTING. Once a link state is known while
     * up, it is kept until the stats loop reports the measured one.
     */
    private fun renderState(s: Tunnel.State) {
        val up = s == Tunnel.State.UP
        // Při běžícím tunelu drží poslední známý stav linky; z DOWN přejde na CONNECTING.
        val link = when {
            !up -> Link.DOWN
            lastLink == Link.DOWN -> Link.CONNECTING
            else -> lastLink
        }
        renderLink(link)
        val button = b(R.id.btn_connect)
        button.text = getString(if (up) R.string.btn_disconnect else R.string.btn_connect)
        button.setBackgroundResource(if (up) R.drawable.btn_seal else R.drawable.btn_primary)
        button.setTextColor(getColor(if (up) R.color.ink else R.color.paper))
        // The server cannot be changed while the tunnel is up.
        findViewById<Spinner>(R.id.server).isEnabled = !up

        // Zjištěná IP se maže jen při změně stavu.
        if (shownState != s) {
            t(R.id.ip_label).text = getString(if (up) R.string.exit_ip else R.string.your_ip)
            t(R.id.ip_value).text = getString(R.string.dash)
            shownState = s
        }

        renderKillSwitch(up)

        // Statistiky se čtou každých 1,5 s, dokud tunel běží.
        statsJob?.cancel()
        if (up) statsJob = lifecycleScope.launch {
            while (isActive) {
                val (st, honest) = withContext(Dispatchers.IO) { TunnelManager.stats().let { it to TunnelManager.link(it) } }
                renderLink(honest)
                st?.let {
                    t(R.id.transfer).text = getString(
                        R.string.transfer_value, Fmt.bytes(it.rx), Fmt.bytes(it.tx)
                    )
                    t(R.id.handshake).text = it.handshakeEpochMs?.let { ms ->
                        val ago = ((System.currentTimeMillis() - ms) / 1000).coerceAtLeast(0)
                        getString(R.string.seconds_ago, ago)
                    } ?: getString(R.string.waiting)
                }
                delay(1500)
            }
        } else {
            t(R.id.transfer).text = getString(R.string.dash)
            t(R.id.handshake).text = getString(R.string.dash)
        }
    }

    /**
     * Vykreslí stav linky a ohlásí přechody do a z aktivace a stavu bez odpovědi.
     */
    private fun renderLink(link: Link) {
        // The status hints are tied to transitions. The activating hint is posted on entry and
        // cleared on reaching CONNECTED only if it is still shown. No-answer is recorded and shown
        // once, and cleared on leaving only if still shown. lastLink is updated last, so the
        // checks compare against the previous state.
        val (word, ink) = when (link) {
            Link.CONNECTED -> R.string.connected to R.color.ok
            Link.CONNECTING -> R.string.connecting to R.color.ink2
            Link.ACTIVATING -> R.string.activating to R.color.ink2
            Link.NO_ANSWER -> R.string.no_answer to R.color.seal
            Link.DOWN -> R.string.disconnected to R.color.ink
        }
        t(R.id.state).text = getString(word)
        t(R.id.state).setTextColor(getColor(ink))

        if (link == Link.ACTIVATING && lastLink != Link.ACTIVATING) {
            status(R.id.main_status, getString(R.string.activating_hint), Tone.MUTED)
        } else if (link == Link.CONNECTED && lastLink == Link.ACTIVATING &&
            t(R.id.main_status).text.toString() == getString(R.string.activating_hint)) {
            t(R.id.main_status).text = ""
        }
        if (link == Link.NO_ANSWER && lastLink != Link.NO_ANSWER) {
            Store.recordError("NO_HANDSHAKE")
            status(R.id.main_status, getString(R.string.err_no_handshake), Tone.ERR)
        } else if (link != Link.NO_ANSWER && lastLink == Link.NO_ANSWER &&
            t(R.id.main_status).text.toString() == getString(R.string.err_no_handshake)) {
            t(R.id.main_status).text = ""
        }
        lastLink = link
    }

    /**
     * Stav kill switche se čte jen při běžícím tunelu.
     */
    private fun renderKillSwitch(up: Boolean) {
        // While down, a fixed hint is shown and the always-on state is not read.
        if (!up) {
            status(R.id.ks_state, getString(R.string.ks_when_connected), Tone.MUTED)
            return
        }
        lifecycleScope.launch {
            // A null result means the state could not be read.
            val ks = withContext(Dispatchers.IO) { TunnelManager.alwaysOn() }
            if (ks == null) {
                status(R.id.ks_state, getString(R.string.ks_unknown), Tone.MUTED)
            } else {
                val on = { b: Boolean -> getString(if (b) R.string.on else R.string.off) }
                // First and second flags are shown as on/off. Both on gives OK tone; anything else
                // gives a warning.
                status(
                    R.id.ks_state,
                    getString(R.string.ks_state, on(ks.first), on(ks.second)),
                    if (ks.first && ks.second) Tone.OK else Tone.WARN
                )
            }
        }
    }

    private fun openVpnSettings() {
        // Nastavení VPN, jinak aspoň obecné nastavení.
        try {
            // Tries the VPN settings screen, then general settings; if neither exists, nothing
            // happens.
            startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
        } catch (_: ActivityNotFoundException) {
            try {
                startActivity(Intent(Settings.ACTION_SETTINGS))
            } catch (_: ActivityNotFoundException) {
                // Bez nastavení zkrátka v tomto zařízení není co kam předat.
            }
        }
    }

    private fun checkIp() {
        // The button stays disabled until the fetch ends, which prevents parallel checks.
        enable(R.id.btn_ip_check, false)
        t(R.id.ip_value).text = getString(R.string.ellipsis)
        lifecycleScope.launch {
            try {
                val ip = withContext(Dispatchers.IO) { ipFetch() }
                // The label follows the tunnel state at the moment the result arrives, not when
                // the check started.
                t(R.id.ip_label).text = getString(
                    if (TunnelManager.currentState() == Tunnel.State.UP)
                        R.string.exit_ip else R.string.your_ip
                )
                t(R.id.ip_value).text = ip
            } catch (e: Exception) {
                t(R.id.ip_value).text = getString(R.string.dash)
                fail(R.id.main_status, e)
            } finally {
                enable(R.id.btn_ip_check, true)
            }
        }
    }

    // ---- Auto-update -----------------------------------------------------

    private fun currentUpdate(): Update? = Store.updateJson?.let {
        try { Api.parseUpdate(JSONObject(it)) } catch (_: Exception) { null }
    }

    internal fun showUpdate() {
        // Shown only when the version is newer than this build and not the one the user dismissed.
        val u = currentUpdate()
            ?.takeIf { Fmt.isNewer(it.version, "0.2.2-beta") }
            ?.takeIf { it.version != Store.dismissedUpdate }
        shown(R.id.update_box, u != null)
        if (u == null) return
        t(R.id.update_title).text = getString(R.string.update_title, u.version)
        t(R.id.update_notes).text = u.notes
        shown(R.id.update_notes, u.notes.isNotEmpty())
        t(R.id.update_hash).text = getString(R.string.update_sha, u.sha256)
        shown(R.id.update_hash, u.sha256.isNotEmpty())
    }

    private fun checkUpdate() {
        showUpdate()
        // Na server se ptá nejvýš jednou za den a jednou za běh procesu.
        val now = System.currentTimeMillis()
        val last = Store.lastUpdateCheck
        // Fresh means the last check lies in 1..now and is under 24 hours old (86,400,000 ms). A
        // zero or future timestamp counts as stale.
        val fresh = last in 1..now && now - last < 24 * 60 * 60 * 1000L
        // updateTried lives in the companion object, so recreating the activity does not ask the
        // server again in the same process.
        if (updateTried || fresh) return
        updateTried = true
        lifecycleScope.launch { updateCheck(now, this@MainActivity) }
    }

    /** Otevře v prohlížeči jen odkaz přes https. */
    private fun openUrl(url: String, statusId: Int): Boolean {
        // Non-https links return false without any status message. A missing browser shows an
        // error and also returns false.
        if (!url.startsWith("https://")) return false
        return try {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
            )
            true
        } catch (_: ActivityNotFoundException) {
            status(statusId, getString(R.string.err_no_browser), Tone.ERR)
            false
        }
    }

    // ---- Odhlášení -------------------------------------------------------

    private fun confirmLogout() {
        // Logout happens only after the user confirms.
        AlertDialog.Builder(this)
            .setMessage(R.string.confirm_logout)
            .setPositiveButton(R.string.yes) { _, _ -> logout() }
            .setNegativeButton(R.string.no, null)
            .show()
    }

    private fun logout() {
        // ID a veřejný klíč se vezmou předem.
        val id = Store.accountId
        val keyPub = Store.publicKey
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { logoutCoroutine(id, keyPub) }
            // After the IO step, all account state and toggles are reset. bindServers with the
            // empty list installs an empty adapter.
            account = null
            servers = emptyList()
            idCardOpen = false
            extendOpen = false
            bankOpen = false
            payOpen = false
            noTrial = false
            bindServers()
            t(R.id.account).text = ""
            t(R.id.login_status).text = ""
            t(R.id.main_status).text = ""
            t(R.id.pay_status).text = ""
            shown(R.id.banner, false)
            shown(R.id.update_box, false)
            showLogin()
        }
    }

    companion object {
        /**
         * Shared by every instance in the process; checkUpdate sets it before its first network
         * check.
         */
        private var updateTried = false
    }
}
