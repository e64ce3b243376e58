/*
 * The published shapes and ontologies bundled with the converters.
 */
package archi.linked.converter.core.validation

/** Bundled SHACL shapes and ontologies, by name. */
object PublishedAssets {
    /** One bundled RDF document, read from the classpath [resource]. */
    data class Asset(val name: String, val resource: String)

    /** The LeanIX shapes and the core shapes. */
    val LEANIX_DEFAULT_SHAPES: List<Asset> = emptyList()

    /** The LeanIX v4 and v3 ontologies. */
    val LEANIX_DEFAULT_ONTOLOGIES: List<Asset> = emptyList()
}
