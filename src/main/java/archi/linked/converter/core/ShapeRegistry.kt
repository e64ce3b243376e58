/*
 * Holds what was drawn across one diagram export, for BaseLinkedArchiEmitter.requireDrawnOnce.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI

/** The node IRIs already drawn in one diagram export, each with the diagram and id that drew it. */
class ShapeRegistry {
    private val drawn = HashMap<IRI, Pair<String, String>>()

    /** Records [node] as drawn by [id] on [diagramId]; returns what drew it before, or null. */
    internal fun draw(node: IRI, diagramId: String, id: String): Pair<String, String>? =
        drawn.putIfAbsent(node, diagramId to id)
}
