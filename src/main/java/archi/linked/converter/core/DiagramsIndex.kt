/*
 * The export index: which exports a run converts, and what it says about each.
 */
package archi.linked.converter.core

import java.io.File

/** Reads `--diagrams-index`. */
object DiagramsIndex {
    /** The inputs and metadata an index selects. */
    class Selection(val isIndexed: Boolean) {
        fun includes(file: File): Boolean = TODO("issue 7")
        fun metadataFor(file: File): ModelMetadata? = TODO("issue 7")
    }

    /** The selection of [index] (relative to [root]) restricted to [states]. */
    fun select(index: File?, root: File?, states: Set<LifecycleState>): Selection = TODO("issue 7")
}
