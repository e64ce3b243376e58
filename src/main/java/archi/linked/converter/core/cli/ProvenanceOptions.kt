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
    /**
     * The provenance of a run converting [file] with [converterName], indexed by [diagramsIndex]:
     * the converter's version from the jar's manifest ("unknown" outside it) and the files' digests.
     */
    fun resolve(file: File, converterName: String, diagramsIndex: File?): ConversionProvenance.Run {
        require(file.isFile) { "Input not found: ${file.absolutePath}" }
        return ConversionProvenance.Run(
            converterName, ManifestVersionProvider.implementationVersion, ConversionProvenance.Used.of(file), diagramsIndex?.let(ConversionProvenance.Used::of),
        )
    }
}
