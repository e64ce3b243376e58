/*
 * Defines the picocli root command, which has no logic of its own: it groups the convert,
 * mapping-report and validate subcommands, reads version text from the manifest, and adds standard
 * help and version options.
 */
package archi.linked.converter.leanix

import archi.linked.converter.core.cli.ManifestVersionProvider
import picocli.CommandLine

/** `leanix2linkedarchi` command entry point. */
@CommandLine.Command(
    name = "leanix2linkedarchi",
    subcommands = [ConvertCommand::class, MappingReportCommand::class, ValidateCommand::class],
    versionProvider = ManifestVersionProvider::class, mixinStandardHelpOptions = true,
    description = ["Converts a LeanIX fact sheet export to Linked.Archi RDF. " +
        "Fetch the export with 'leanix-pull'."],
)
/**
 * The class has no members, so the annotation above holds all of this command's configuration.
 */
class App
