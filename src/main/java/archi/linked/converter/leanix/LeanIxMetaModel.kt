/*
 * Describes the two supported LeanIX metamodel versions and the per-version vocabulary and
 * relationship behaviour that follow from each. Each version carries its token, namespace, prefix
 * and metamodel IRI. The companion turns text into a version through fromToken, and offers DEFAULT
 * and TOKENS for fallback and help text.
 */
package archi.linked.converter.leanix

/**
 * The LeanIX metamodel versions the converter supports, with the namespace, prefix and metamodel
 * IRI that belong to each.
 */
enum class LeanIxMetaModel(
    val token: String,
    /** Namespace of this version's ontology. */
    val ns: String,
    /** Prefix bound to [ns]. */
    val prefix: String,
    /** IRI of the metamodel this version describes. */
    val metamodelIri: String,
) {
    V4(
        token = "v4",
        ns = "https://meta.linked.archi/leanix/onto#",
        prefix = "lmm",
        metamodelIri = "https://meta.linked.archi/leanix/metamodel#LeanIXv4",
    ),
    V3(
        token = "v3",
        ns = "https://meta.linked.archi/leanix/v3/onto#",
        prefix = "lmm3",
        metamodelIri = "https://meta.linked.archi/leanix/v3/metamodel#LeanIXv3",
    );

    /** Factsheet type names known to this version. */
    val factSheetTypes: Set<String>
        get() = when (this) {
            V4 -> LeanIxVocabulary.FACT_SHEET_TYPES
            // For v3 one class set serves as both vocabularies, so factSheetTypes and
            // factSheetClasses return the same set for V3.
            V3 -> LeanIxVocabulary.FACT_SHEET_CLASSES_V3
        }

    /** Factsheet class names known to this version. */
    val factSheetClasses: Set<String>
        get() = when (this) {
            V4 -> LeanIxVocabulary.FACT_SHEET_CLASSES
            V3 -> LeanIxVocabulary.FACT_SHEET_CLASSES_V3
        }

    /** Whether this version lets a factsheet declare its own relations; only v4 does. */
    val declaresRelationships: Boolean
        get() = this == V4

    /**
     * With two entries this just swaps: V4 gives V3 and V3 gives V4.
     */
    val other: LeanIxMetaModel
        get() = if (this == V4) V3 else V4

    companion object {
        /** The version assumed when none is given. */
        val DEFAULT: LeanIxMetaModel = V4

        /** The tokens, sorted and joined with " | ", for help text. */
        val TOKENS: String = entries.sortedBy { it.token }.joinToString(" | ") { it.token }

        /**
         * Resolves a token such as `v4`, `V3` or `3` to a version. An unknown value yields null.
         */
        fun fromToken(text: String): LeanIxMetaModel? {
            val norm = text.trim()
            return entries.firstOrNull {
                // After trimming, the input matches either the whole token ignoring case or the
                // token without its leading letter. So " V3 " and "3" both give V3, while "4.0" or
                // an empty string give null.
                it.token.equals(norm, ignoreCase = true) || it.token.drop(1) == norm
            }
        }
    }
}
