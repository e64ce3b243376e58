/*
 * Loads an optional YAML file of per-diagram annotations into an id-keyed map and answers lookups
 * from it. Callers get an index from load, then ask entryFor about each exported diagram and pass
 * the export's ids to idsNotIn to find annotations that matched nothing. isPresent separates "no
 * index was named" (EMPTY) from a named file that yielded no entries. Problems with single entries
 * go to the warn callback and the load goes on; only whole-file problems throw.
 */
package archi.linked.converter.leanix

import archi.linked.converter.core.LifecycleState
import java.io.File
import java.io.FileInputStream
import org.slf4j.LoggerFactory
import org.yaml.snakeyaml.Yaml

/**
 * The hand-written enrichment for diagram views: a YAML list with one
 * entry per diagram, keyed by the diagram id from the export.
 *
 * ## What it adds
 *
 * Nothing structural. An entry carries only:
 *
 * - **`viewpoint:`** — the viewpoint the view claims.
 * - **`status:`** — a lifecycle state, parsed with [LifecycleState.parse].
 * - **`title:`** — a name for the view in place of the diagram's own.
 *
 * ## What it does not contain
 *
 * Membership. An entry has no list of fact sheet IDs; which concepts
 * belong to a diagram comes from the export alone.
 *
 * Entries whose id the export does not know are kept, and can be listed
 * with [idsNotIn].
 *
 * ## Matching
 *
 * The id is the only thing an entry is matched on, compared exactly
 * after trimming.
 */
class DiagramIndex private constructor(
    private val entries: Map<String, Entry>,
    val isPresent: Boolean
) {
    /**
     * One annotated diagram.
     *
     * [viewpoint] and [title] are plain strings, taken as written after
     * trimming.
     */
    data class Entry(
        val id: String,
        val viewpoint: String? = null,
        val state: LifecycleState? = null,
        val title: String? = null
    )

    /** The entry for a diagram, or null when the index did not mention it. */
    fun entryFor(diagramId: String): Entry? = entries[diagramId]

    /** Entries whose id is not among [known], sorted. */
    fun idsNotIn(known: Set<String>): List<String> =
        entries.keys.filterNot { it in known }.sorted()

    companion object {
        /** The index that changes nothing — every diagram is exported exactly as pulled. */
        val EMPTY = DiagramIndex(emptyMap(), isPresent = false)

        // Shared by every load call; the only thing logged is the final entry count.
        private val log = LoggerFactory.getLogger(DiagramIndex::class.java)

        /**
         * Reads a diagram index, or [EMPTY] when [file] is null.
         *
         * An index that is named but absent from disk is an error rather
         * than [EMPTY].
         */
        fun load(file: File?, warn: (String) -> Unit = {}): DiagramIndex {
            // A null file is the normal "no index" case, so it returns EMPTY with isPresent false
            // rather than failing.
            if (file == null) return EMPTY
            require(file.exists()) { "Diagram index not found: ${file.absolutePath}" }

            // SnakeYAML returns untyped maps, lists and scalars, so every value below is
            // type-checked before use; use closes the stream even if parsing throws.
            val root = FileInputStream(file).use { Yaml().load<Any>(it) }
            require(root is Map<*, *>) {
                "${file.name} is not a YAML mapping. Expected a 'diagrams:' list as written " +
                    "by 'leanix-pull pull-diagrams --write-index'."
            }
            // A missing key, or a value that is not a list (such as a mapping), still returns an
            // index with isPresent true, so callers can tell the file was given even though
            // nothing applied.
            val listed = root["diagrams"] as? List<*> ?: run {
                warn(
                    "${file.name} has no 'diagrams:' list, so nothing in it was applied. " +
                        "A generated index has one even when it is empty."
                )
                return DiagramIndex(emptyMap(), isPresent = true)
            }

            // LinkedHashMap keeps the file's order, though idsNotIn sorts its output anyway.
            val entries = LinkedHashMap<String, Entry>()
            for (item in listed) {
                // Items that are not mappings, such as a bare string, are dropped without a
                // warning.
                val map = item as? Map<*, *> ?: continue
                // Only YAML strings count: an unquoted `id: 123` loads as a number, fails the
                // cast, and is reported as having no id.
                val id = (map["id"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
                if (id == null) {
                    warn("${file.name}: an entry has no 'id:' and was skipped \u2014 nothing identifies it.")
                    continue
                }
                // The first entry for an id wins; later duplicates are warned about and dropped
                // whole, not merged.
                if (id in entries) {
                    warn("${file.name}: diagram $id is listed twice; the later entry was ignored.")
                    continue
                }
                // A blank status is treated as absent instead of being handed to
                // LifecycleState.parse; the lambda supplies the context text that parse is given.
                val state = (map["status"] as? String)?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { LifecycleState.parse(it) { "diagram $id in ${file.name}" } }
                val viewpoint = (map["viewpoint"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
                val title = (map["title"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
                entries[id] = Entry(id, viewpoint, state, title)
            }
            log.info("Read {} diagram annotation(s) from {}", entries.size, file.name)
            return DiagramIndex(entries, isPresent = true)
        }
    }
}
