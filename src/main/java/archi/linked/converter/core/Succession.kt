/*
 * Which model a model succeeds.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI

/** The model an index entry supersedes. */
object Succession {
    /** The IRI of the model [metadata] supersedes, or null. */
    fun successorIri(metadata: ModelMetadata?, baseIri: String, notationSlug: String): IRI? {
        if (metadata == null) return null
        TODO("issue 7")
    }
}
