/*
 * Mints every IRI of one model from the base IRI, the notation slug and the model id.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.ValueFactory

/** The IRIs of one model. */
class IriMinting(
    private val vf: ValueFactory,
    private val baseIri: String,
    private val notationSlug: String,
    private val modelId: String,
) {
    fun modelIri(): IRI = TODO("issue 5")
    fun semanticGraphIri(): IRI = TODO("issue 5")
    fun modelGraphIri(): IRI = TODO("issue 5")
    fun viewsGraphIri(): IRI = TODO("issue 5")
    fun provenanceGraphIri(): IRI = TODO("issue 5")
    fun elementIri(id: String): IRI = TODO("issue 5")
    fun relationshipIri(segment: String): IRI = TODO("issue 5")
    fun viewIri(id: String): IRI = TODO("issue 5")
    fun nodeIri(view: IRI, id: String): IRI = TODO("issue 5")
    fun stakeholderIri(slug: String): IRI = TODO("issue 5")
}
