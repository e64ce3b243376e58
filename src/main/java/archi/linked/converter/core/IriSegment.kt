/*
 * Keeps readable IRI segments bounded.
 */
package archi.linked.converter.core

import java.security.MessageDigest

/** Readable IRI segments, bounded in length. */
object IriSegment {
    /** The longest segment that stands in an IRI as it is. */
    private const val MAX_LENGTH = 120

    /** How much of the readable text a bounded segment keeps. */
    private const val PREFIX_LENGTH = 60

    private val UNSAFE_RUN = Regex("[^A-Za-z0-9._~-]+")

    /** Whether [text] can stand in an IRI as it is. */
    fun fits(text: String): Boolean = text.isNotEmpty() && text.length <= MAX_LENGTH && text.all(UriUtil::isUnreserved)

    /**
     * A bounded, stable form of [text]: a readable prefix, with unsafe characters as `-`, then a
     * digest of the whole text, so two texts that share the prefix still differ.
     */
    fun bounded(text: String): String {
        val prefix = text.replace(UNSAFE_RUN, "-").take(PREFIX_LENGTH).trim('-')
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        val hex = digest.take(8).joinToString("") { "%02x".format(it) }
        return if (prefix.isEmpty()) hex else "$prefix-$hex"
    }
}
