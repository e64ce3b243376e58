/*
 * Settles the model id of one input.
 */
package archi.linked.converter.core

import java.io.File

/** A model's declared or derived identity. */
object DeclaredIdentity {
    /** [id] when given; else derived from [input], unless [requireId] forbids it. */
    fun modelId(id: String?, input: File, requireId: Boolean, warn: (String) -> Unit): String = TODO("issue 5")
}
