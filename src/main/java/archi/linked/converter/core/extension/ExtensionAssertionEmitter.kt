/*
 * Writes the index's extension assertions as triples.
 */
package archi.linked.converter.core.extension

import archi.linked.converter.core.ModelMetadata
import archi.linked.converter.core.UriUtil
import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Value
import org.eclipse.rdf4j.model.ValueFactory
import org.eclipse.rdf4j.model.util.ModelBuilder

/**
 * Expands and writes index assertions, reporting what it leaves out through [warn]. A predicate,
 * and a link value, is a prefixed name under [prefixes] or an absolute IRI; a link value that is
 * neither is an id under [nsGlobalId]. Other values are plain literals.
 */
class ExtensionAssertionEmitter(
    private val prefixes: Map<String, String>,
    private val nsGlobalId: String?,
    private val warn: (String) -> Unit,
    private val vf: ValueFactory,
) {
    /** Writes [assertions] about the subjects [resolve] names into [graph]; returns the triple count. */
    fun emit(assertions: List<ModelMetadata.Assertion>, graph: IRI, resolve: (String) -> IRI?, mb: ModelBuilder): Int {
        val subjects = HashMap<String, IRI?>()
        return assertions.sumOf { assertion ->
            val name = assertion.subject ?: return@sumOf 0
            if (name !in subjects) {
                subjects[name] = resolve(name)
                if (subjects[name] == null) warn("'$name' names no single fact sheet, so its annotations were left out.")
            }
            subjects[name]?.let { write(it, assertion, graph, mb) } ?: 0
        }
    }

    /** Writes [assertions] about [modelIri] into [graph]; returns the triple count. */
    fun emitAbout(assertions: List<ModelMetadata.Assertion>, graph: IRI, modelIri: IRI, mb: ModelBuilder): Int =
        assertions.sumOf { write(modelIri, it, graph, mb) }

    private fun write(subject: IRI, assertion: ModelMetadata.Assertion, graph: IRI, mb: ModelBuilder): Int {
        val predicate = iri(assertion.predicate, assertion, bareId = false) ?: return 0
        val value: Value = if (!assertion.link) vf.createLiteral(assertion.value) else iri(assertion.value, assertion, bareId = true) ?: return 0
        mb.namedGraph(graph).add(subject, predicate, value)
        return 1
    }

    /** [text] as an IRI: absolute, prefixed, or a [bareId] under [nsGlobalId]; null, warned, otherwise. */
    private fun iri(text: String, assertion: ModelMetadata.Assertion, bareId: Boolean): IRI? {
        val about = "'${assertion.predicate}: ${assertion.value}'" + (assertion.subject?.let { " on '$it'" } ?: "")
        val prefix = text.substringBefore(':', missingDelimiterValue = "")
        return when {
            "://" in text || prefix == "urn" -> vf.createIRI(text)
            prefix.isNotEmpty() -> prefixes[prefix]?.let { vf.createIRI(it + text.substringAfter(':')) }
                ?: null.also { warn("$about uses the prefix '$prefix:', which the index does not declare, so it was left out.") }
            !bareId ->
                null.also { warn("$about: '$text' is neither a prefixed name nor an absolute IRI, so it was left out.") }
            nsGlobalId != null -> vf.createIRI(nsGlobalId + UriUtil.encodeSegment(text))
            else -> null.also { warn("$about links to the bare id '$text', which needs --ns-global-id, so it was left out.") }
        }
    }
}
