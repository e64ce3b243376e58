/*
 * A YAML override of the classes and predicates the converters map names to.
 */
package archi.linked.converter.core

import java.io.File

/** Name → IRI tables for elements, relationships and their predicates. */
class TypeMapping private constructor(
    private val elements: Map<String, String>,
    private val relationships: Map<String, String>,
    private val qualifiedPredicates: Map<String, String>,
    private val predicates: Map<String, String>,
) {
    fun elementClassIriOrNull(name: String): String? = elements[name]
    fun relationshipClassIriOrNull(name: String): String? = relationships[name]
    fun qualifiedPredicateIri(name: String): String? = qualifiedPredicates[name]
    fun predicateIri(name: String): String? = predicates[name]

    companion object {
        /** The mapping that maps nothing. */
        val EMPTY = TypeMapping(emptyMap(), emptyMap(), emptyMap(), emptyMap())

        /** The mapping in [file], or [EMPTY] when it is null. */
        fun loadOrEmpty(file: File?): TypeMapping {
            if (file == null) return EMPTY
            TODO("issue 5")
        }
    }
}
