/*
 * Keeps readable IRI segments bounded.
 */
package archi.linked.converter.core

/** Readable IRI segments, bounded in length. */
object IriSegment {
    /** Whether [text] can stand in an IRI as it is. */
    fun fits(text: String): Boolean = TODO("issue 5")

    /** A bounded, stable form of [text]. */
    fun bounded(text: String): String = TODO("issue 5")
}
