/*
 * One requested output: a file, its RDF format and its profile.
 */
package archi.linked.converter.core

import java.io.File

/** An `-o path[:FORMAT[:PROFILE]]` entry. */
class OutputSpec(val file: File, val profile: Profile) {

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
        /** The specs of [outputs], with [format] as the default format. */
        fun fromOptions(outputs: List<String>, format: String?, warn: (String) -> Unit): List<OutputSpec> =
            TODO("issue 6")
    }
}
