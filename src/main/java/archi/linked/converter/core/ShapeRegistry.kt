/*
 * Holds what was drawn across one diagram export, for BaseLinkedArchiEmitter.requireDrawnOnce.
 */
package archi.linked.converter.core

/** The node IRIs already drawn in one diagram export. */
class ShapeRegistry
