/*
 * An immutable tree of data classes: a model with optional workspace metadata, a flat list of fact
 * sheets and a flat list of relations. Relations refer to fact sheets by plain string ids, not
 * object references, so readers must look up the endpoints themselves. As data classes, all nodes
 * compare and hash by value.
 */
package archi.linked.converter.leanix

/**
 * The normalized internal representation of a LeanIX workspace export.
 */
data class LeanIxModel(
    val modelId: String,
    val sourceFile: String,
    val workspace: Workspace?,
    val factSheetTypes: List<String>,
    val exportedAt: String?,
    val factSheets: List<FactSheet>,
    val relations: List<Relation>,
) {

    data class Workspace(
        val name: String,
        val url: String?,
    )

    /**
     * Only id and type are required; every attribute in fields arrives as a string, whatever its
     * kind.
     */
    data class FactSheet(
        val id: String,
        val type: String,
        val subType: String?,
        val name: String?,
        val displayName: String?,
        val description: String?,
        val status: String?,
        val createdAt: String?,
        val updatedAt: String?,
        val completion: Double?,
        val lifecycle: Lifecycle?,
        val tags: List<Tag>,
        val subscriptions: List<Subscription>,
        val fields: Map<String, String>,
    ) {
        /** Human-facing label preferring `displayName`, falling back to `name` or the id. */
        val label: String get() = displayName ?: name ?: id
    }

    /**
     * The type does not tie current to any entry in phases.
     */
    data class Lifecycle(
        val current: String?,
        val phases: List<Phase>,
    )

    data class Phase(val phase: String, val startDate: String?)

    data class Tag(val id: String?, val name: String, val group: String?)

    data class Subscription(val email: String?, val type: String?, val roles: List<String>)

    /**
     * canonicalType is always set while published may be null; declaredTypes and leanixIds are
     * lists, so one relation can carry several of each.
     */
    data class Relation(
        val canonicalType: String,
        val published: LeanIxVocabulary.Relationship?,
        val hierarchy: Boolean,
        val declaredTypes: List<String>,
        val sourceId: String,
        val targetId: String,
        val targetType: String?,
        val activeFrom: String?,
        val activeUntil: String?,
        val description: String?,
        val leanixIds: List<String>,
    )
}
