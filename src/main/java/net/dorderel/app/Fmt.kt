package net.dorderel.app

import java.text.NumberFormat
import java.util.Locale

object Fmt {
    fun groupId(id: String): String = id.chunked(4).joinToString(" ")

    fun normalizeId(input: String): String =
        input.filter { !it.isWhitespace() && it != '-' }.lowercase()

    private val idRe = Regex("[a-z0-9]{16}")
    fun isValidId(id: String): Boolean = idRe.matches(id)

    /** Hours and minutes (minutes rounded up) left until an epoch-seconds expiry, or null if already past. */
    fun remainingHm(expiresSec: Long, nowSec: Long): Pair<Long, Long>? {
        val left = expiresSec - nowSec
        if (left <= 0) return null
        val m = (left + 59) / 60
        return (m / 60) to (m % 60)
    }

    /** Days and hours since an epoch-millis moment, or null when not
     *  started yet / unknown. */
    fun ageDh(fromMs: Long, nowMs: Long): Pair<Long, Long>? {
        if (fromMs <= 0 || nowMs < fromMs) return null
        val h = (nowMs - fromMs) / 3_600_000L
        return (h / 24) to (h % 24)
    }

    /** Bytes scaled by GB, MB or KB thresholds for user-facing traffic numbers. */
    fun bytes(b: Long, locale: Locale = Locale.getDefault()): String =
        when {
            b >= 1_073_741_824L -> "%.1f GB".format(locale, b / 1_073_741_824.0)
            b >= 1_048_576L -> "%.1f MB".format(locale, b / 1_048_576.0)
            b >= 1024L -> "${b / 1024} KB"
            else -> "$b B"
        }

    /** Amount grouped per locale, followed by the currency. */
    fun price(amount: Int, currency: String, locale: Locale = Locale.getDefault()): String =
        NumberFormat.getIntegerInstance(locale).format(amount) + " " + currency

    /**
     * Splits a version into its numeric core parts and its non-empty
     * prerelease identifiers (after a `-`); build metadata after `+`
     * is dropped first.
     */
    private fun splitVersion(s: String): Pair<List<Long>, List<String>> {
        // Build metadata after '+' is ignored.
        val coreAndPre = s.trim().removePrefix("v").removePrefix("V").substringBefore('+')
        val core = coreAndPre.substringBefore('-')
        val pre: List<String> =
            if ('-' in coreAndPre) coreAndPre.substringAfter('-').split('.').filter { it.isNotEmpty() }
            else emptyList()
        return core.split('.').map { it.toLongOrNull() ?: 0L } to pre
    }

    fun compareVersions(a: String, b: String): Int {
        val (aCore, aPre) = splitVersion(a)
        val (bCore, bPre) = splitVersion(b)
        for (i in 0 until maxOf(aCore.size, bCore.size)) {
            val d = aCore.getOrElse(i) { 0 }.compareTo(bCore.getOrElse(i) { 0 })
            if (d != 0) return d
        }
        if (aPre.isEmpty() && bPre.isEmpty()) return 0
        if (aPre.isEmpty()) return 1  // no-prerelease outranks prerelease
        if (bPre.isEmpty()) return -1
        for (i in 0 until maxOf(aPre.size, bPre.size)) {
            val x = aPre.getOrNull(i) ?: return -1  // shorter prefix is older
            val y = bPre.getOrNull(i) ?: return 1
            val d = when (val xn = x.toLongOrNull()) {
                null -> when (y.toLongOrNull()) {
                    null -> x.compareTo(y)  // both alphanumeric: lexically
                    else -> 1               // numeric is lower than alnum
                }
                else -> when (val yn = y.toLongOrNull()) {
                    null -> -1
                    else -> xn.compareTo(yn)
                }
            }
            if (d != 0) return d
        }
        return 0
    }

    /** True when candidate is a newer version than current. */
    fun isNewer(candidate: String, current: String): Boolean =
        compareVersions(candidate, current) > 0
}
