/*
 * Writes a model to its output specs.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.Model

/** RDF output. */
object RdfIo {
    /** Writes [model] to each of [specs], telling [written] how many statements each got. */
    fun writeAll(model: Model, specs: List<OutputSpec>, written: (OutputSpec, Int) -> Unit): Unit = TODO("issue 6")
}
