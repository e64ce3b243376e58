/*
 * The export index: which exports a run converts, and what it says about each.
 */
package archi.linked.converter.core

import java.io.File

/** Reads `--diagrams-index`. */
object DiagramsIndex {
    /** The inputs and metadata an index selects; without an index, every file and no metadata. */
    class Selection internal constructor(
        val isIndexed: Boolean,
        private val entries: Map<File, ModelMetadata> = emptyMap(),
        private val states: Set<LifecycleState> = emptySet(),
    ) {
        /** Whether [file] is converted: a listed file whose status is selected, or that gives none. */
        fun includes(file: File): Boolean {
            if (!isIndexed) return true
            val status = (metadataFor(file) ?: return false).status
            return status == null || status in states
        }

        fun metadataFor(file: File): ModelMetadata? = entries[file.canonicalFile]
    }

    /**
     * The selection of [index] restricted to [states], with each entry's assertions: `elements:`
     * and `links:` about fact sheets, its `data:` and the index-wide `data:` about the model. Its
     * `file:` paths are relative to [root], else to the index's folder. A named index that is
     * missing or not of the index's shape is an error, and so is an entry without `file:` or with
     * an unknown status.
     */
    fun select(index: File?, root: File?, states: Set<LifecycleState>): Selection {
        if (index == null) return Selection(isIndexed = false)
        val yaml = YamlFile.load(index, "Diagrams index")
        val models = (yaml as? Map<*, *>)?.get("models")
        require(models is List<*>) { "${index.name} is not an export index: a mapping with a 'models:' list." }
        val prefixes = table(yaml["prefixes"]) { "${index.name}: 'prefixes:'" }
        val modelAssertions = about(null, table(yaml["data"]) { "${index.name}: 'data:'" }, link = false)
        val folder = root ?: index.absoluteFile.parentFile
        val entries = models.mapIndexed { i, entry ->
            val where = "${index.name}, models entry ${i + 1}"
            require(entry is Map<*, *>) { "$where is not a mapping." }
            val path = entry["file"]?.toString() ?: throw IllegalArgumentException("$where has no 'file:'.")
            val file = File(path).takeIf { it.isAbsolute } ?: File(folder, path)
            fun text(key: String) = entry[key]?.toString()
            file.canonicalFile to ModelMetadata(
                modelId = text("id"),
                architectureState = text("architectureState"),
                modelArchitectureState = text("modelArchitectureState"),
                status = text("status")?.let { LifecycleState.parse(it) { "$where ($path)" } },
                supersedes = text("supersedes"),
                assertions = subjects(entry["elements"], link = false) { "$where: 'elements:'" } +
                    subjects(entry["links"], link = true) { "$where: 'links:'" },
                viewAssertions = about(null, table(entry["data"]) { "$where: 'data:'" }, link = false),
                modelAssertions = modelAssertions,
                prefixes = prefixes,
            )
        }.toMap()
        return Selection(isIndexed = true, entries, states)
    }

    /** A mapping of texts to texts, or none when [value] is absent; [where] names it otherwise. */
    private fun table(value: Any?, where: () -> String): Map<String, String> {
        if (value == null) return emptyMap()
        require(value is Map<*, *>) { "${where()} is not a mapping." }
        return value.entries.associate { (key, text) -> key.toString() to text.toString() }
    }

    /** A list of mappings, each naming its fact sheet by `element:`, the rest of it about that sheet. */
    private fun subjects(value: Any?, link: Boolean, where: () -> String): List<ModelMetadata.Assertion> {
        if (value == null) return emptyList()
        require(value is List<*>) { "${where()} is not a list." }
        return value.flatMap { item ->
            val pairs = table(item, where)
            val subject = pairs["element"] ?: throw IllegalArgumentException("${where()} has an entry without 'element:'.")
            about(subject, pairs - "element", link)
        }
    }

    private fun about(subject: String?, pairs: Map<String, String>, link: Boolean) =
        pairs.map { (predicate, value) -> ModelMetadata.Assertion(subject, predicate, value, link) }
}
