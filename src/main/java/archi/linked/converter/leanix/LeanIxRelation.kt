/*
 * Reduces each factsheet's own list of relation fields to one list of directed edges without
 * duplicates. resolve maps a field name to a canonical type and a reversal flag. It checks the
 * published vocabulary first and otherwise pairs the field with its mirror from mirrorOf.
 * canonicalise then flips the ends of reversed relations and merges entries that share type and
 * endpoints, so a connection listed from both sides comes out once.
 */
package archi.linked.converter.leanix

/**
 * Folds LeanIX relation fields, which name each connection from both of its ends, down to one
 * canonical type per pair, orientation included.
 *
 * Published relationships are looked up in [LeanIxVocabulary]; any other field that follows the
 * `relXToY` naming convention is paired with its inverse through the [PAIRED] regex.
 */
object LeanIxRelation {

    /** Canonical type of a relation field and whether its ends are swapped relative to it. */
    data class Resolution(
        val canonicalType: String,
        val published: LeanIxVocabulary.Relationship?,
        val reversed: Boolean,
        val hierarchy: Boolean,
    )

    /** A relation as the wire carries it, before canonicalisation. */
    data class RawRelation(
        val id: String?,
        val type: String,
        val targetId: String,
        val targetType: String?,
        val activeFrom: String?,
        val activeUntil: String?,
        val description: String?,
    )

    /**
     * The name of [field]'s inverse, or null when [field] follows no known pairing or is its own
     * inverse. The hierarchy fields `relToParent` and `relToChild` pair with each other.
     */
    fun mirrorOf(field: String): String? {
        /**
         * Hierarchy fields are checked before the regex; any field isHierarchy accepts other than
         * relToParent is mirrored to relToParent.
         */
        if (LeanIxVocabulary.isHierarchy(field)) {
            return if (field == "relToParent") "relToChild" else "relToParent"
        }
        val match = PAIRED.matchEntire(field) ?: return null
        val (from, to) = match.destructured
        /**
         * A field such as relApplicationToApplication names the same type at both ends, so it has
         * no distinct inverse.
         */
        if (from == to) return null
        /**
         * Example: relApplicationToITComponent mirrors to relITComponentToApplication.
         */
        return "rel${to}To$from"
    }

    /**
     * How [field] resolves to its canonical relation type, and whether the edge has to be reversed
     * to match it. Unpublished fields use the lexically smaller name of the field and its inverse;
     * fields without an inverse stay as they are.
     */
    fun resolve(field: String): Resolution {
        val published = LeanIxVocabulary.relationshipFor(field)
        if (published != null) {
            return Resolution(
                canonicalType = published.first.qualifiedClass,
                published = published.first,
                reversed = published.second,
                hierarchy = LeanIxVocabulary.isHierarchy(field),
            )
        }
        val mirror = mirrorOf(field)
        return if (mirror != null) {
            // Example: relProviderToApplication and relApplicationToProvider both pick
            // relApplicationToProvider, so only the first is reversed and both ends agree on one
            // type.
            val canonical = minOf(field, mirror)
            Resolution(canonical, null, reversed = canonical != field, hierarchy = false)
        } else {
            Resolution(field, null, reversed = false, hierarchy = false)
        }
    }

    /**
     * Folds [relationsBySheet] — each factsheet's own view of its relations — into one relation per
     * canonical edge. An edge listed from both of its ends comes out as one [LeanIxModel.Relation]
     * with every [LeanIxModel.Relation.declaredTypes] recorded; missing attributes are filled from
     * later occurrences.
     */
    fun canonicalise(
        factSheets: List<LeanIxModel.FactSheet>,
        relationsBySheet: Map<String, List<RawRelation>>,
    ): List<LeanIxModel.Relation> {
        // Insertion order is kept, so output follows factsheet order, then each sheet's relation
        // order.
        val merged = LinkedHashMap<Directed, LeanIxModel.Relation>()
        for (sheet in factSheets) {
            // Only ids present in factSheets are read; a sheet with no entry contributes nothing.
            for (raw in relationsBySheet[sheet.id].orEmpty()) {
                val resolved = resolve(raw.type)
                // When reversed the sheet becomes the target, so both ends of one connection build
                // the same key.
                val key = if (resolved.reversed)
                    Directed(resolved.canonicalType, sourceId = raw.targetId, targetId = sheet.id)
                else
                    Directed(resolved.canonicalType, sourceId = sheet.id, targetId = raw.targetId)
                val next = merged[key]
                if (next == null) {
                    // On first sighting of a reversed relation the sheet itself is the target, so
                    // its own type is recorded as targetType.
                    merged[key] = LeanIxModel.Relation(
                        canonicalType = key.canonicalType,
                        published = resolved.published,
                        hierarchy = resolved.hierarchy,
                        declaredTypes = listOf(raw.type),
                        sourceId = key.sourceId,
                        targetId = key.targetId,
                        targetType = if (resolved.reversed) sheet.type else raw.targetType,
                        activeFrom = raw.activeFrom,
                        activeUntil = raw.activeUntil,
                        description = raw.description,
                        leanixIds = listOfNotNull(raw.id),
                    )
                } else {
                    // Later sightings add the field name and relation id without duplicates and
                    // fill only attributes still null, keeping values already set.
                    merged[key] = next.copy(
                        declaredTypes = (next.declaredTypes + raw.type).distinct(),
                        targetType = next.targetType ?: if (resolved.reversed) sheet.type else raw.targetType,
                        activeFrom = next.activeFrom ?: raw.activeFrom,
                        activeUntil = next.activeUntil ?: raw.activeUntil,
                        description = next.description ?: raw.description,
                        leanixIds = (next.leanixIds + listOfNotNull(raw.id)).distinct(),
                    )
                }
            }
        }
        return merged.values.toList()
    }

    /**
     * Two raw relations merge only when type, source and target all match.
     */
    private data class Directed(val canonicalType: String, val sourceId: String, val targetId: String)

    /**
     * Both captured names must start with an uppercase letter and hold only letters and digits.
     */
    private val PAIRED = Regex("""^rel([A-Z][A-Za-z0-9]*)To([A-Z][A-Za-z0-9]*)$""")
}
