/*
 * Turns a diagram export JSON file into LeanIxDiagrams. parse reads the whole file with Gson,
 * rejects text that is not a JSON object and any declared format other than the supported one,
 * then walks the 'diagrams' array and builds one Diagram per distinct id. The private extensions
 * at the end do all field extraction and turn wrong-typed or blank values into null or empty
 * results instead of throwing. Per-diagram problems go to the report callback and parsing
 * continues; only whole-file problems throw.
 */
package archi.linked.converter.leanix

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File
import org.slf4j.LoggerFactory

/**
 * Reads a LeanIX diagram export — the file `leanix-pull pull-diagrams`
 * writes — into [LeanIxDiagrams].
 *
 * ## Fact sheet ids
 *
 * Every `factSheetIds` element is kept as written apart from trimming
 * and lowercasing; duplicates within one diagram are dropped.
 *
 * ## Fail-open
 *
 * A diagram whose own id is missing is skipped with a report line,
 * because nothing can be said about it at all. Member ids are not
 * checked here; they are carried through as they are.
 */
class LeanIxDiagramParser(private val report: (String) -> Unit = {}) {
    private val log = LoggerFactory.getLogger(LeanIxDiagramParser::class.java)
    private val gson = Gson()

    /**
     * Parses a diagram export.
     *
     * @param file A file written by `leanix-pull pull-diagrams`.
     * @throws IllegalArgumentException when the file is missing, is not
     *   a JSON object, or declares a format this version does not read.
     */
    fun parse(file: File): LeanIxDiagrams {
        require(file.exists()) { "Diagram export not found: ${file.absolutePath}" }

        // runCatching folds read errors and JSON syntax errors into the same
        // IllegalArgumentException as a top-level array or a null result, such as Gson gives for
        // empty text.
        val root = runCatching { gson.fromJson(file.readText(), JsonObject::class.java) }.getOrNull()
            ?: throw IllegalArgumentException(
                "${file.name} is not a JSON object. Expected a LeanIX diagram export as written " +
                    "by 'leanix-pull pull-diagrams'."
            )

        // The format is checked before any diagram is read, so an unsupported file yields no
        // partial result.
        checkFormat(root, file)

        val diagrams = mutableListOf<LeanIxDiagrams.Diagram>()
        // Ids are compared after trimming but keep their case, so "AB" and "ab" are both kept,
        // unlike fact sheet ids, which are lowercased.
        val seen = mutableSetOf<String>()

        // A missing or non-array 'diagrams' field gives zero diagrams and no report line.
        for (entry in root.arrayOrNull("diagrams").orEmpty()) {
            // Elements that are not objects are skipped without a report line.
            val node = entry.objectOrNull() ?: continue
            val id = node.string("id")
            if (id == null) {
                report(
                    "${file.name}: a diagram has no id and was skipped \u2014 the id is what the " +
                        "view IRI is minted from, so there is nothing to call it."
                )
                continue
            }
            if (!seen.add(id)) {
                report("${file.name}: diagram $id appears more than once; the later copy was ignored.")
                continue
            }
            // Fact sheet ids are lowercased before distinct, so "AbC" and "abc" collapse into one
            // entry at the first one's position; numeric elements arrive as their text.
            diagrams += LeanIxDiagrams.Diagram(
                id = id,
                name = node.string("name"),
                description = node.string("description"),
                diagramKind = node.string("diagramKind"),
                createdAt = node.string("createdAt"),
                updatedAt = node.string("updatedAt"),
                url = node.string("url"),
                ownerEmail = node.string("ownerEmail"),
                predefined = node.bool("predefined"),
                factSheetIds = node.arrayOrNull("factSheetIds").strings()
                    .map { it.lowercase() }
                    .distinct()
            )
        }

        // Counted after duplicate removal, so a diagram whose ids were all blank or non-primitive
        // counts as having no members.
        val withMembers = diagrams.count { it.factSheetIds.isNotEmpty() }
        log.info("Parsed {}: {} diagram(s), {} with fact sheet references", file.name, diagrams.size, withMembers)

        return LeanIxDiagrams(
            sourceFile = file.name,
            exportedAt = root.string("exportedAt"),
            bookmarkType = root.string("bookmarkType"),
            diagrams = diagrams
        )
    }

    private fun checkFormat(root: JsonObject, file: File) {
        // An export without the format key is accepted; only a present, different value throws. A
        // numeric 1 reads as "1", which does not match "v1".
        val declared = root.string("leanixDiagramExport") ?: return
        if (declared != SUPPORTED_FORMAT) {
            throw IllegalArgumentException(
                "${file.name} declares diagram export format '$declared', and this converter " +
                    "reads '$SUPPORTED_FORMAT'. Convert with a matching version of " +
                    "leanix2linkedarchi, or re-pull with a matching leanix-pull."
            )
        }
    }

    /** A trimmed, non-empty primitive value for [key], or null. */
    private fun JsonObject.string(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }

    // Only a real JSON boolean is read; the string "true" gives null.
    private fun JsonObject.bool(key: String): Boolean? =
        get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean

    private fun JsonObject.arrayOrNull(key: String): JsonArray? =
        get(key)?.takeIf { it.isJsonArray }?.asJsonArray

    private fun JsonElement.objectOrNull(): JsonObject? = if (isJsonObject) asJsonObject else null

    // JSON null, objects, arrays and blank strings are dropped, so the list holds only trimmed,
    // non-empty text.
    private fun JsonArray?.strings(): List<String> =
        orEmpty().mapNotNull { el ->
            el.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }
        }

    // Lets callers loop over or map an absent array without a null check, using a fresh empty
    // array.
    private fun JsonArray?.orEmpty(): JsonArray = this ?: JsonArray()

    private companion object {
        const val SUPPORTED_FORMAT = "v1"
    }
}
