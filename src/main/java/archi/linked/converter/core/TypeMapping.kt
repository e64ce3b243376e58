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

        private val ABSOLUTE_IRI = Regex("""[A-Za-z][A-Za-z0-9+.-]*:[^\s<>"{}|\\^`]+""")

        /**
         * The mapping in [file], or [EMPTY] when it is null. A named file that is missing, is not
         * YAML, or holds a section that is not a table of names to absolute IRIs is an error.
         */
        fun loadOrEmpty(file: File?): TypeMapping {
            if (file == null) return EMPTY
            val root = YamlFile.load(file, "Type mapping")
            require(root is Map<*, *>) {
                "${file.name} is not a YAML mapping with 'elements:', 'relationships:', 'qualifiedPredicates:' or 'predicates:'."
            }
            fun section(key: String): Map<String, String> {
                val table = root[key] ?: return emptyMap()
                require(table is Map<*, *>) { "${file.name}: '$key:' is not a mapping of names to IRIs." }
                return table.entries.associate { (name, iri) ->
                    require(iri is String && ABSOLUTE_IRI.matches(iri)) {
                        "${file.name}: '$key:' maps '$name' to '$iri', which is not an absolute IRI."
                    }
                    name.toString() to iri
                }
            }
            return TypeMapping(section("elements"), section("relationships"), section("qualifiedPredicates"), section("predicates"))
        }
    }
}
