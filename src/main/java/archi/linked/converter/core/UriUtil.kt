/*
 * IRI text helpers.
 */
package archi.linked.converter.core

/** Helpers on IRI text. */
object UriUtil {
    /** [ns] ending in `/` or `#`. */
    fun ensureNamespaceTerminator(ns: String): String = if (ns.endsWith("/") || ns.endsWith("#")) ns else "$ns/"

    /** [text] as one IRI path segment: unreserved characters as they are, every other UTF-8 byte percent-encoded. */
    internal fun encodeSegment(text: String): String = buildString {
        for (byte in text.toByteArray(Charsets.UTF_8)) {
            val code = byte.toInt() and 0xff
            val char = code.toChar()
            if (isUnreserved(char)) append(char)
            else append('%').append(HEX[code shr 4]).append(HEX[code and 0x0f])
        }
    }

    /** Whether [char] is one of the unreserved characters, which stand in an IRI segment as they are. */
    internal fun isUnreserved(char: Char): Boolean =
        char in 'A'..'Z' || char in 'a'..'z' || char in '0'..'9' || char in "-._~"

    private const val HEX = "0123456789ABCDEF"
}
