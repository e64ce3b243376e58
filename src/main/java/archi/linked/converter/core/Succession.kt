/*
 * Which model a model succeeds.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.impl.SimpleValueFactory

/** The model an index entry supersedes. */
object Succession {
    /** The IRI of the model [metadata] supersedes, minted as [IriMinting] mints a model IRI, or null. */
    fun successorIri(metadata: ModelMetadata?, baseIri: String, notationSlug: String): IRI? {
        val superseded = metadata?.supersedes ?: return null
        return IriMinting(SimpleValueFactory.getInstance(), baseIri, notationSlug, superseded).modelIri()
    }
}
