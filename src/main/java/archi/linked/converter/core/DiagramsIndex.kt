/*
 * The export index: which exports a run converts, and what it says about each.
 */
package archi.linked.converter.core

import java.io.File

/** Reads `--diagrams-index`. */
object DiagramsIndex {
    /** The inputs and metadata an index selects. */
    class Selection(val isIndexed: Boolean) {
        fun includes(file: File): Boolean = if (isIndexed) TODO("issue 7") else true
        fun metadataFor(file: File): ModelMetadata? = if (isIndexed) TODO("issue 7") else null
    }

    /** The selection of [index] (relative to [root]) restricted to [states]. */
    fun select(index: File?, root: File?, states: Set<LifecycleState>): Selection =
        if (index == null) Selection(isIndexed = false) else TODO("issue 7")
}
