/*
 * Mints every IRI of one model from the base IRI, the notation slug and the model id.
 */
package archi.linked.converter.core

import archi.linked.converter.core.UriUtil.encodeSegment
import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.ValueFactory

/**
 * The IRIs of one model: `<base><slug>/<modelId>`, and everything else under it. Ids are
 * percent-encoded, so any id gives a valid IRI.
 */
class IriMinting(
    private val vf: ValueFactory,
    private val baseIri: String,
    private val notationSlug: String,
    private val modelId: String,
) {
    private val model = UriUtil.ensureNamespaceTerminator(baseIri) + encodeSegment(notationSlug) + "/" + encodeSegment(modelId)

    fun modelIri(): IRI = vf.createIRI(model)
    fun semanticGraphIri(): IRI = vf.createIRI("$model/graph/semantic")
    fun modelGraphIri(): IRI = vf.createIRI("$model/graph/model")
    fun viewsGraphIri(): IRI = vf.createIRI("$model$VIEWS_GRAPH")
    fun provenanceGraphIri(): IRI = vf.createIRI("$model/graph/provenance")
    fun elementIri(id: String): IRI = vf.createIRI("$model/element/${encodeSegment(id)}")
    fun relationshipIri(segment: String): IRI = vf.createIRI("$model/relationship/${encodeSegment(segment)}")
    fun viewIri(id: String): IRI = vf.createIRI("$model/view/${encodeSegment(id)}")
    fun nodeIri(view: IRI, id: String): IRI = vf.createIRI("${view.stringValue()}/node/${encodeSegment(id)}")
    fun stakeholderIri(slug: String): IRI = vf.createIRI("$model/stakeholder/${encodeSegment(slug)}")

    companion object {
        /** How a views graph IRI ends, which is how a written model's views graph is told apart. */
        internal const val VIEWS_GRAPH = "/graph/views"
    }
}
