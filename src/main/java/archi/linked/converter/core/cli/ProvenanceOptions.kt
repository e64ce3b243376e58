/*
 * The picocli mixin that resolves a conversion run's provenance once per run.
 */
package archi.linked.converter.core.cli

import archi.linked.converter.core.ConversionProvenance
import picocli.CommandLine
import java.io.File

/** Provenance options shared by the converters' `convert` commands. */
@CommandLine.Command
class ProvenanceOptions {
    /** The provenance of a run converting [file] with [converterName], indexed by [diagramsIndex]. */
    fun resolve(file: File, converterName: String, diagramsIndex: File?): ConversionProvenance.Run =
        ConversionProvenance.Run() // plain until issue 7
}
