/*
 * The shared `validate` subcommand: validates converter output against the published SHACL shapes.
 * A converter supplies its id, its default shape and ontology assets and its shape tokens.
 */
package archi.linked.converter.core.cli

import archi.linked.converter.core.validation.PublishedAssets
import java.util.concurrent.Callable

/** Base of each converter's `validate` command. */
abstract class BaseValidateCommand : Callable<Int> {
    /** The converter whose output is validated. */
    abstract val converterId: String

    /** The shapes validated against by default. */
    abstract fun defaultShapeAssets(): List<PublishedAssets.Asset>

    /** The ontologies loaded beside the data. */
    abstract fun defaultOntologyAssets(): List<PublishedAssets.Asset>

    /** The `--shapes` tokens with the converter's own aliases expanded. */
    abstract fun expandShapeAliases(tokens: List<String>): List<String>

    /** Alias token → the IRIs of the shapes it selects. */
    abstract fun shapeAliases(): Map<String, List<String>>

    override fun call(): Int = TODO("issue 9")
}
