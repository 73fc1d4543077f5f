/*
 * Turns any thrown error into an ErrInfo and a localized message. classify walks the cause chain
 * and maps the first known exception type to an ErrKind. HTTP failures go through classifyHttp,
 * which reads the status and the server message text. report classifies the error, passes its code
 * to Store.recordError unless it is a cancellation, and describe then turns that info into a
 * string through message.
 */
package net.dorderel.app

import android.content.Context
import com.wireguard.android.backend.BackendException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import org.json.JSONException

/** Classifies a thrown error into an ErrInfo with a stable code. */
object Errors {

    /**
     * Returns at the first throwable in the chain that either when block recognizes. The fallback
     * UNKNOWN carries the outermost exception's class name, not the class of any cause.
     */
    fun classify(e: Throwable): ErrInfo {
        var t: Throwable? = e
        var guard = 0
        // The guard is tested before it is incremented, so at most 8 throwables are examined
        // (guard values 0 through 7). This also stops a cyclic cause chain from looping forever.
        while (t != null && guard++ < 8) {
            when (t) {
                is Api.ApiException -> return classifyHttp(t.status, t.message ?: "")
                is Api.ListException -> return ErrInfo(t.kind)
                is BackendException -> {
                    // VPN not authorized → the distinct VPN_DENIED message
                    // instead of a generic tunnel failure.
                    return if (t.reason == BackendException.Reason.VPN_NOT_AUTHORIZED)
                        ErrInfo(ErrKind.VPN_DENIED)
                    else ErrInfo(ErrKind.TUNNEL, detail = "reason=${t.reason.name}")
                }
            }
            // Reached only when the app and backend checks above did not match. A throwable that
            // matches neither block falls through to its cause.
            when (t) {
                is UnknownHostException,
                is SocketTimeoutException,
                is ConnectException,
                is NoRouteToHostException -> return ErrInfo(ErrKind.NO_INTERNET, detail = t.javaClass.simpleName)
                is SSLException ->
                    return ErrInfo(ErrKind.TLS, detail = t.javaClass.simpleName)
                is SocketException, is InterruptedIOException ->
                    return ErrInfo(ErrKind.NO_INTERNET, detail = t.javaClass.simpleName)
                is JSONException -> return ErrInfo(ErrKind.BAD_RESPONSE)
            }
            // A null cause ends the loop and leads to the UNKNOWN result.
            t = t.cause
        }
        return ErrInfo(ErrKind.UNKNOWN, detail = e.javaClass.simpleName)
    }

    /**
     * Lowercasing makes the text checks case-insensitive. Branch order matters: "invite required"
     * must come before the plain "invite" check, the "today" and "payment" cases before their
     * generic status arms, and any 5xx other than a payment 502 falls to SERVER_DOWN.
     */
    fun classifyHttp(status: Int, msg: String): ErrInfo {
        val m = msg.lowercase()
        return when {
            status == 401 -> ErrInfo(ErrKind.UNKNOWN_ACCOUNT, status)
            status == 402 -> ErrInfo(ErrKind.EXPIRED, status)
            // Example: 403 with "Device limit (5) reached" becomes DEVICE_LIMIT with n=5 and an
            // empty detail. If there is no number in parentheses, n is 0.
            status == 403 && "device limit" in m ->
                ErrInfo(ErrKind.DEVICE_LIMIT, status,
                    n = (deviceLimitRe.find(m)?.groupValues?.get(1)?.toIntOrNull() ?: 0),
                    detail = if ("trial" in m) "trial" else "")
            status == 403 && "invite required" in m -> ErrInfo(ErrKind.INVITE_REQUIRED, status)
            status == 403 && "invite" in m -> ErrInfo(ErrKind.INVALID_INVITE, status)
            status == 429 && "today" in m -> ErrInfo(ErrKind.TOO_MANY_ACCOUNTS, status)
            status == 429 -> ErrInfo(ErrKind.RATE_LIMIT, status)
            status == 502 && "payment" in m -> ErrInfo(ErrKind.PAYMENT_UNAVAILABLE, status)
            status >= 500 -> ErrInfo(ErrKind.SERVER_DOWN, status)
            else -> ErrInfo(ErrKind.HTTP, status)
        }
    }

    /**
     * Captures the digits in parentheses after "device limit". It runs on the already lowercased
     * message.
     */
    private val deviceLimitRe = Regex("""device limit \((\d+)\)""")

    /** Localized message for the error kind, with the status or device count substituted where used. */
    fun message(ctx: Context, i: ErrInfo): String {
        // The when covers every ErrKind and has no else branch, so adding a kind forces a new
        // branch here.
        return when (i.kind) {
            ErrKind.NO_INTERNET -> ctx.getString(R.string.err_no_internet)
            ErrKind.TLS -> ctx.getString(R.string.err_tls)
            ErrKind.BAD_RESPONSE -> ctx.getString(R.string.err_bad_response)
            ErrKind.UNKNOWN_ACCOUNT -> ctx.getString(R.string.err_unknown_account)
            ErrKind.EXPIRED -> ctx.getString(R.string.err_expired)
            // The trial variant takes no count. The other variant formats n into its text.
            ErrKind.DEVICE_LIMIT ->
                if (i.detail == "trial") ctx.getString(R.string.err_device_limit_trial)
                else ctx.getString(R.string.err_device_limit, i.n)
            ErrKind.INVALID_INVITE -> ctx.getString(R.string.err_invalid_invite)
            ErrKind.INVITE_REQUIRED -> ctx.getString(R.string.err_invite_required)
            ErrKind.TOO_MANY_ACCOUNTS -> ctx.getString(R.string.err_too_many_accounts)
            ErrKind.RATE_LIMIT -> ctx.getString(R.string.err_rate_limit)
            ErrKind.PAYMENT_UNAVAILABLE -> ctx.getString(R.string.err_payment_unavailable)
            ErrKind.SERVER_DOWN -> ctx.getString(R.string.err_server_down, i.status)
            ErrKind.HTTP -> ctx.getString(R.string.err_http, i.status)
            ErrKind.SIGNATURE -> ctx.getString(R.string.err_signature)
            ErrKind.LIST_EXPIRED -> ctx.getString(R.string.err_list_expired)
            ErrKind.NO_SERVERS -> ctx.getString(R.string.err_no_servers)
            ErrKind.VPN_DENIED -> ctx.getString(R.string.err_vpn_denied)
            ErrKind.TUNNEL -> ctx.getString(R.string.err_tunnel)
            ErrKind.UNKNOWN -> ctx.getString(R.string.err_unknown)
        }
    }

    /** Classifies, records the error code (not for a request cancelled with its screen), and returns the info. */
    fun report(e: Throwable): ErrInfo {
        val info = classify(e)
        // Cancellations still get classified and returned, but no error code is recorded for them.
        if (e !is CancellationException) Store.recordError(info.code)
        return info
    }

    /** Classify, record, and resolve the message in one step. */
    fun describe(ctx: Context, e: Throwable): String = message(ctx, report(e))
}
