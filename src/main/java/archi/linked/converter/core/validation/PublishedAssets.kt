/*
 * The published shapes and ontologies bundled with the converters.
 */
package archi.linked.converter.core.validation

import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.rio.RDFFormat
import org.eclipse.rdf4j.rio.Rio

/** Bundled SHACL shapes and ontologies, by name. */
object PublishedAssets {
    /** One bundled Turtle document, read from the classpath [resource]. */
    data class Asset(val name: String, val resource: String) {
        /** The asset's statements. */
        fun load(): Model = (PublishedAssets::class.java.getResourceAsStream(resource)
            ?: throw IllegalStateException("Bundled asset '$name' not found at $resource"))
            .use { Rio.parse(it, "", RDFFormat.TURTLE) }
    }

    /** The LeanIX shapes and the core shapes. */
    val LEANIX_DEFAULT_SHAPES: List<Asset> = listOf(
        Asset("leanix-shapes", "/shapes/leanix-shapes.ttl"),
        Asset("core-shapes", "/shapes/core-shapes.ttl"),
    )

    /** The LeanIX v4 and v3 ontologies. */
    val LEANIX_DEFAULT_ONTOLOGIES: List<Asset> = listOf(
        Asset("leanix-v4", "/ontologies/leanix-v4.ttl"),
        Asset("leanix-v3", "/ontologies/leanix-v3.ttl"),
    )
}
