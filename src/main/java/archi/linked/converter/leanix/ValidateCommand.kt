/*
 * Adapts the shared validate subcommand to LeanIX by supplying its converter id, default published
 * shape and ontology assets, and the handling of shape tokens. Expansion replaces the token "all"
 * with the names of the default shape assets. The alias table maps family names to full shape IRIs
 * built on one namespace constant.
 */
package archi.linked.converter.leanix

import archi.linked.converter.core.cli.BaseValidateCommand
import archi.linked.converter.core.validation.PublishedAssets
import picocli.CommandLine

/**
 * LeanIX-specific glue for the shared `validate` subcommand. The LeanIX
 * defaults pull the published LeanIX shapes and ontologies; shape tokens
 * are either a graph name or a family alias (`all`, `labels`,
 * `element-labels`, `attributes`).
 */
@CommandLine.Command(
    name = "validate",
    mixinStandardHelpOptions = true,
    description = [
        "Validate LeanIX Linked.Archi RDF against the published LeanIX and core SHACL shapes.",
    ],
)
class ValidateCommand : BaseValidateCommand() {
    override val converterId: String = "leanix"

    override fun defaultShapeAssets(): List<PublishedAssets.Asset> = PublishedAssets.LEANIX_DEFAULT_SHAPES

    override fun defaultOntologyAssets(): List<PublishedAssets.Asset> = PublishedAssets.LEANIX_DEFAULT_ONTOLOGIES

    /**
     * Only "all" is rewritten here and any other token passes through; for example ["all", "x",
     * "x"] yields the default shape names followed by a single "x", because distinct keeps the
     * first occurrence in order.
     */
    override fun expandShapeAliases(tokens: List<String>): List<String> = tokens
        .flatMap { token ->
            when (token) {
                "all" -> PublishedAssets.LEANIX_DEFAULT_SHAPES.map { it.name }
                else -> listOf(token)
            }
        }.distinct()

    override fun shapeAliases(): Map<String, List<String>> = buildMap {
        // `labels` / `element-labels` — the FactSheet label shape.
        val labelShapes = listOf("${LEANIX_SHAPES_NS}LeanIXFactSheetLabelShape")
        put("element-labels", labelShapes)
        // Both label aliases point at the same list.
        put("labels", labelShapes)
        // `attributes` — every shape beyond the label assertion.
        val attributeShapes = listOf(
            "${LEANIX_SHAPES_NS}LeanIXFactSheetAttributeShape",
            "${LEANIX_SHAPES_NS}LeanIXLifecyclePhaseShape",
            "${LEANIX_SHAPES_NS}LeanIXSubscriptionShape",
            "${LEANIX_SHAPES_NS}LeanIXTagShape",
        )
        put("attributes", attributeShapes)
    }

    private companion object {
        /**
         * Local names are appended directly after the trailing "#" to form full shape IRIs.
         */
        const val LEANIX_SHAPES_NS = "https://meta.linked.archi/leanix/shapes#"
    }
}
