/*
 * Immutable data classes hold a diagrams export: the source file name, optional export metadata
 * and a list of diagrams, each carrying optional descriptive fields and linked fact-sheet IDs. All
 * fields except the source file and diagram IDs default to null or empty lists, so partial exports
 * still construct.
 */
package archi.linked.converter.leanix

/**
 * Represents the content of a LeanIX diagrams export.
 */
data class LeanIxDiagrams(

    val sourceFile: String,

    val exportedAt: String? = null,

    val bookmarkType: String? = null,

    val diagrams: List<Diagram> = emptyList()

) {

    /**
     * Only the diagram list counts, so an export with a timestamp and bookmark type but no
     * diagrams is still empty.
     */
    val isEmpty: Boolean get() = diagrams.isEmpty()

    /**
     * A diagram exported from LeanIX.
     */
    data class Diagram(

        val id: String,
        val name: String? = null,
        val description: String? = null,

        val diagramKind: String? = null,

        val createdAt: String? = null,

        val updatedAt: String? = null,

        val url: String? = null,

        val ownerEmail: String? = null,

        val predefined: Boolean? = null,

        /** Fact-sheet IDs of the diagram. */
        val factSheetIds: List<String> = emptyList()
    ) {

        /**
         * The quoted name followed by the ID in parentheses, or just the ID
         * when the diagram has no name.
         */
        val describedAs: String
            get() = if (name != null) "'$name' ($id)" else id

    }
}
