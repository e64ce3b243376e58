/*
 * Writes the index's extension assertions as triples.
 */
package archi.linked.converter.core.extension

import archi.linked.converter.core.ModelMetadata
import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.ValueFactory
import org.eclipse.rdf4j.model.util.ModelBuilder

/** Expands and writes index assertions, reporting what it leaves out through [warn]. */
class ExtensionAssertionEmitter(
    private val prefixes: Map<String, String>,
    private val nsGlobalId: String?,
    private val warn: (String) -> Unit,
    private val vf: ValueFactory,
) {
    /** Writes [assertions] about the subjects [resolve] names into [graph]; returns the triple count. */
    fun emit(assertions: List<ModelMetadata.Assertion>, graph: IRI, resolve: (String) -> IRI?, mb: ModelBuilder): Int =
        TODO("issue 8")

    /** Writes [assertions] about [modelIri] into [graph]; returns the triple count. */
    fun emitAbout(assertions: List<ModelMetadata.Assertion>, graph: IRI, modelIri: IRI, mb: ModelBuilder): Int =
        TODO("issue 8")
}
