/*
 * The options every converter shares, as the core's emitter base reads them.
 */
package archi.linked.converter.core

import java.io.File

/** The options of one conversion that the core reads. */
data class ConversionOptions(
    val inputFile: File,
    val baseIri: String,
    val modelId: String,
    val nsCore: String,
    val nsCoreVis: String,
    val typeMapping: TypeMapping,
)
