/*
 * Mints the IRIs of the parts of a resource.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.impl.SimpleValueFactory

/** IRIs of parts under their subject. */
object PartIri {
    /**
     * `<subject>/<kind>/<id>`, followed by the non-null [parts] (joined by `--`); when [id] is null
     * the parts alone name the part. Each piece is percent-encoded.
     */
    fun part(subject: IRI, kind: String, id: String?, vararg parts: String?): IRI {
        val segment = (listOf(id) + parts).filterNotNull().joinToString("--") { UriUtil.encodeSegment(it) }
        return SimpleValueFactory.getInstance().createIRI("${subject.stringValue()}/$kind/$segment")
    }
}
