/*
 * One requested output: a file, its RDF format and its profile.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.rio.RDFFormat
import java.io.File

/** An `-o path[:FORMAT[:PROFILE]]` entry. */
class OutputSpec(val file: File, val format: RDFFormat, val profile: Profile) {

    /** What of the model an output holds. */
    enum class Profile(val id: String) {
        FULL("full"),
        NO_GEOMETRY("no-geometry"),
        NO_VIEWS("no-views"),
        NO_DIAGRAMS("no-diagrams");

        /** Every profile but [FULL] leaves something out. */
        val isFiltering: Boolean get() = this != FULL
    }

    companion object {
        /** The formats an output can name, by their token. */
        private val FORMATS = linkedMapOf(
            "TRIG" to RDFFormat.TRIG,
            "TURTLE" to RDFFormat.TURTLE,
            "JSONLD" to RDFFormat.JSONLD,
            "RDFXML" to RDFFormat.RDFXML,
            "NTRIPLES" to RDFFormat.NTRIPLES,
            "NQUADS" to RDFFormat.NQUADS,
        )

        private fun formatOf(token: String, where: () -> String): RDFFormat =
            FORMATS[token.trim().uppercase()] ?: throw IllegalArgumentException(
                "Unknown format '$token' in ${where()}. Accepted: ${FORMATS.keys.joinToString(" | ")}",
            )

        /**
         * The specs of [outputs], with [format] as the default format and the file extension after
         * it. [warn] says when a format holds no named graphs, so the model's graphs are flattened.
         */
        fun fromOptions(outputs: List<String>, format: String?, warn: (String) -> Unit): List<OutputSpec> {
            val defaultFormat = format?.let { formatOf(it) { "--format" } }
            return outputs.map { entry ->
                val parts = entry.split(':')
                require(parts.size <= 3 && parts[0].isNotBlank()) {
                    "Output '$entry' is not of the form path[:FORMAT[:PROFILE]]."
                }
                val file = File(parts[0])
                val rdfFormat = parts.getOrNull(1)?.takeIf { it.isNotBlank() }?.let { formatOf(it) { "output '$entry'" } }
                    ?: defaultFormat
                    ?: FORMATS.values.firstOrNull { file.extension.lowercase() in it.fileExtensions }
                    ?: throw IllegalArgumentException(
                        "Output '$entry': no format is named and the extension '.${file.extension}' names none. " +
                            "Add :FORMAT (${FORMATS.keys.joinToString(" | ")}) or pass --format.",
                    )
                val profile = parts.getOrNull(2)?.let { token ->
                    Profile.entries.firstOrNull { it.id == token.trim().lowercase() } ?: throw IllegalArgumentException(
                        "Unknown profile '$token' in output '$entry'. Accepted: ${Profile.entries.joinToString(" | ") { it.id }}",
                    )
                } ?: Profile.FULL
                if (!rdfFormat.supportsContexts()) {
                    val token = FORMATS.entries.first { it.value == rdfFormat }.key
                    warn("${file.path}: $token holds no named graphs, so the model's graphs are flattened into one in this file.")
                }
                OutputSpec(file, rdfFormat, profile)
            }
        }
    }
}
