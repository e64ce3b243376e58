/*
 * Settles the model id of one input.
 */
package archi.linked.converter.core

import java.io.File

/** A model's declared or derived identity. */
object DeclaredIdentity {
    private val NOT_IRI_SAFE = Regex("[^a-z0-9._-]+")

    /** [id] when given; else derived from [input]'s name (lower case, IRI-safe), unless [requireId] forbids it. */
    fun modelId(id: String?, input: File, requireId: Boolean, warn: (String) -> Unit): String {
        if (id != null) return id
        require(!requireId) {
            "${input.name} has no declared model id, and --require-id forbids deriving one from the file name. " +
                "Pass --model-id, or give the export an 'id:' in the --diagrams-index."
        }
        val derived = input.nameWithoutExtension.lowercase().replace(NOT_IRI_SAFE, "-").trim('-')
        warn("${input.name}: no model id was declared, so '$derived' was derived from the file name. Pass --model-id (or --require-id to make this an error).")
        return derived
    }
}
