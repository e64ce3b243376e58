/*
 * IRI text helpers.
 */
package archi.linked.converter.core

/** Helpers on IRI text. */
object UriUtil {
    /** [ns] ending in `/` or `#`. */
    fun ensureNamespaceTerminator(ns: String): String = TODO("issue 5")
}
