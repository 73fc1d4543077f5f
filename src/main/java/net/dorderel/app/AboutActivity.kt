/*
 * Drives the about screen: it fills in the version text, links to the system VPN settings and, on
 * request, builds a diagnostics report. diagnostics() assembles the report on the IO dispatcher
 * from cached Store, Api and TunnelManager state. The main thread then shows it in the diag view
 * and copies it to the clipboard.
 */
package net.dorderel.app

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // The same version string appears again in the first line that diagnostics() builds.
        findViewById<TextView>(R.id.about_text).text =
            getString(R.string.about_text, "0.2.2-beta")

        findViewById<Button>(R.id.btn_vpn_settings).setOnClickListener {
            // Open the VPN settings screen; fall back to the general settings
            // screen on devices that ship without one.
            try {
                startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
            } catch (_: ActivityNotFoundException) {
                try {
                    // If this screen is missing too, the exception is swallowed and the click does
                    // nothing.
                    startActivity(Intent(Settings.ACTION_SETTINGS))
                } catch (_: ActivityNotFoundException) {}
            }
        }

        findViewById<Button>(R.id.btn_diag).setOnClickListener {
            // lifecycleScope cancels the coroutine when the activity is destroyed, so the view and
            // clipboard are not touched after that.
            lifecycleScope.launch {
                // Off the main thread: diagnostics() reads tunnel stats and cached state.
                val text = withContext(Dispatchers.IO) { diagnostics() }
                findViewById<TextView>(R.id.diag).text = text
                getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
                    ClipData.newPlainText(getString(R.string.diag_title), text))
                // Android 13+ shows the system copy confirmation itself; older
                // versions need the app to say it worked.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    Toast.makeText(this@AboutActivity, R.string.copied,
                        Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // Device facts for support messages. No secrets: no private key, no IP, no
    // invite.
    fun diagnostics(): String {
        // Locale.ROOT keeps the digits fixed whatever the user's language, and the UTC zone makes
        // the literal 'UTC' suffix true.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm 'UTC'", Locale.ROOT)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        val now = System.currentTimeMillis()

        // Cached account state only; the branches below cover a cache miss.
        val acc = Api.cachedAccount()
        // The branches are checked in order, so a missing account id wins over any cached account,
        // and a cache miss is told apart from being logged out.
        val accInfo = when {
            Store.accountId == null -> "not logged in"
            acc == null -> "logged in, state not loaded"
            else -> {
                val level = if (acc.trial) "trial" else "paid or invite"
                val active = if (acc.active) "active" else "inactive"
                val left = Fmt.remainingHm(acc.expires, now / 1000)
                    ?.let { (h, m) -> ", $h h $m min left" } ?: ""
                "$level, $active$left, devices ${acc.devices.size}/${acc.maxDevices}"
            }
        }
        val ao = TunnelManager.alwaysOn()
        val keyAge = when {
            Store.publicKey == null -> "no key"
            else -> Fmt.ageDh(Store.keyCreated, now)?.let { (d, h) -> "$d d $h h" } ?: "unknown"
        }
        val err = Store.lastError
            ?.let { "$it at ${fmt.format(Date(Store.lastErrorAt))}" } ?: "none"
        // Handshake age is truncated to whole seconds, e.g. a handshake 65400 ms before now reads
        // "65 s ago".
        val tunnelInfo = "${TunnelManager.currentState()}, link ${TunnelManager.link()}" +
            (TunnelManager.stats()?.handshakeEpochMs
                ?.let { ", last handshake ${(now - it) / 1000} s ago" } ?: ", no handshake yet")
        // The pair's first value is reported as always-on and the second as blocking without VPN.
        val alwaysOn = if (ao == null) "unknown (shown while connected)"
            else "${if (ao.first) "on" else "off"}, block without VPN ${if (ao.second) "on" else "off"}"
        // The lines appear in this order, joined by newlines. The server name falls back from the
        // tunnel's name to the stored one and then to "none". Registration is judged only by
        // whether an IPv4 address is stored.
        return listOf(
            "Dorderel for Android 0.2.2-beta (4)",
            "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            "Device: ${Build.MANUFACTURER} ${Build.MODEL}",
            "Language: ${Locale.getDefault().toLanguageTag()}",
            "Tunnel: $tunnelInfo",
            "Server: ${TunnelManager.serverName ?: Store.server ?: "none"}",
            "Server list: ${Api.cachedServers()?.size ?: 0} servers cached",
            "Account: $accInfo",
            "Device registered: ${if (Store.ip4 != null) "yes" else "no"}",
            "Key age: $keyAge",
            "Always-on: $alwaysOn",
            "Last error: $err",
            "Generated: ${fmt.format(Date(now))}",
        ).joinToString("\n")
    }
}
