/*
 * Supplies the `--version` text from the jar's manifest: the root command's name and the
 * Implementation-Version, or "unknown" when run outside the jar.
 */
package archi.linked.converter.core.cli

import picocli.CommandLine
import picocli.CommandLine.Model.CommandSpec

/** picocli version provider reading `Implementation-Version` from the manifest. */
class ManifestVersionProvider : CommandLine.IVersionProvider {
    @CommandLine.Spec
    lateinit var spec: CommandSpec

    override fun getVersion(): Array<String> = arrayOf("${spec.root().name()} $implementationVersion")

    companion object {
        /** The jar's Implementation-Version, or "unknown" outside the jar. */
        internal val implementationVersion: String = ManifestVersionProvider::class.java.`package`?.implementationVersion ?: "unknown"
    }
}
