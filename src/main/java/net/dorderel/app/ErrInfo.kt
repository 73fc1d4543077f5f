package net.dorderel.app

/**
 * An [ErrKind] plus technical details: the HTTP status (0 = not an HTTP error),
 * a number [n] and a short detail.
 */
data class ErrInfo(
    val kind: ErrKind,
    val status: Int = 0,
    val n: Int = 0,
    val detail: String = "",
) {
    /** Compact error code line. */
    val code: String get() = buildString {
        // ErrInfo(ErrKind.HTTP, 503) gives "HTTP http=503". n never appears.
        append(kind.name)
        if (status > 0) append(" http=$status")
        if (detail.isNotEmpty()) append(' ').append(detail)
    }
}
