/*
 * Mints the IRIs of the parts of a resource.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI

/** IRIs of parts under their subject. */
object PartIri {
    /** `<subject>/<kind>/<id>`, or from the non-null [parts] when [id] is null. */
    fun part(subject: IRI, kind: String, id: String?, vararg parts: String?): IRI = TODO("issue 5")
}
