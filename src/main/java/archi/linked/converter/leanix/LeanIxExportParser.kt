package archi.linked.converter.leanix

import archi.linked.converter.leanix.LeanIxModel.FactSheet
import archi.linked.converter.leanix.LeanIxModel.Lifecycle
import archi.linked.converter.leanix.LeanIxModel.Phase
import archi.linked.converter.leanix.LeanIxModel.Subscription
import archi.linked.converter.leanix.LeanIxModel.Tag
import archi.linked.converter.leanix.LeanIxModel.Workspace
import archi.linked.converter.leanix.LeanIxRelation.RawRelation
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File
import org.slf4j.LoggerFactory

/**
 * Reads a single LeanIX export file, as written by `leanix-pull`, into a [LeanIxModel].
 *
 * A sub-field that cannot be read is omitted; a fact sheet that cannot be
 * identified or typed is skipped and named to [report]. The parser does not
 * invent an identity for anything it skips.
 */
class LeanIxExportParser(private val report: (String) -> Unit = {}) {

    private val log = LoggerFactory.getLogger(LeanIxExportParser::class.java)

    private val gson: Gson = Gson()

    /**
     * Parses [file], which must hold a JSON object, into a model identified by
     * [modelId]. Fact sheets without an id or a type, and repeated ids, are
     * skipped and reported.
     */
    fun parse(file: File, modelId: String): LeanIxModel {
        require(file.exists()) { "Export not found: ${file.absolutePath}" }
        val root = runCatching { gson.fromJson(file.readText(), JsonObject::class.java) }
            .getOrNull()
            ?: throw IllegalArgumentException(
                "${file.name} is not a JSON object. " +
                    "Expected a LeanIX export as written by 'leanix-pull pull'."
            )
        checkFormat(root, file)

        val workspace = objectOrNull(root, "workspace")?.let { ws ->
            string(ws, "name")?.let { Workspace(it, string(ws, "url")) }
        }

        val factSheets = mutableListOf<FactSheet>()
        val declaredRelations = mutableMapOf<String, List<RawRelation>>()
        val seen = mutableSetOf<String>()

        for (entry in orEmpty(arrayOrNull(root, "factSheets"))) {
            val fsObject = objectOrNull(entry) ?: continue
            val id = string(fsObject, "id")
            if (id == null) {
                report("${file.name}: a fact sheet has no id and was skipped — nothing could identify it.")
                continue
            }
            val type = string(fsObject, "type")
            if (type == null) {
                // The type decides the class this fact sheet is emitted as, so no
                // default is guessed.
                report("${file.name}: fact sheet $id has no type and was skipped. Its type " +
                    "is what decides the class it is emitted as, and guessing one would " +
                    "publish a claim the export does not make.")
                continue
            }
            if (!seen.add(id)) {
                report("${file.name}: fact sheet $id appears more than once; the later copy was ignored.")
                continue
            }
            factSheets += FactSheet(
                id = id,
                type = type,
                subType = string(fsObject, "subType"),
                name = string(fsObject, "name"),
                displayName = string(fsObject, "displayName"),
                description = string(fsObject, "description"),
                status = string(fsObject, "status"),
                createdAt = string(fsObject, "createdAt"),
                updatedAt = string(fsObject, "updatedAt"),
                completion = number(fsObject, "completion"),
                lifecycle = lifecycle(objectOrNull(fsObject, "lifecycle")),
                tags = tags(arrayOrNull(fsObject, "tags")),
                subscriptions = subscriptions(arrayOrNull(fsObject, "subscriptions")),
                fields = fields(objectOrNull(fsObject, "fields")),
            )
            declaredRelations[id] = relations(arrayOrNull(fsObject, "relations"), id, file.name)
        }

        // Relations are canonicalised across all fact sheets at once.
        val relations = LeanIxRelation.canonicalise(factSheets, declaredRelations)

        log.info(
            "Parsed {}: {} fact sheet(s), {} relation(s) from {} declared",
            file.name, factSheets.size, relations.size, declaredRelations.values.sumOf { it.size },
        )

        return LeanIxModel(
            modelId = modelId,
            sourceFile = file.name,
            workspace = workspace,
            factSheetTypes = strings(arrayOrNull(root, "factSheetTypes")),
            exportedAt = string(root, "exportedAt"),
            factSheets = factSheets,
            relations = relations,
        )
    }

    /**
     * Checks the export's format marker. An absent marker is accepted; a marker
     * naming another format fails loudly instead of converting into a quietly
     * wrong model.
     */
    private fun checkFormat(root: JsonObject, file: File) {
        val version = string(root, "leanixExport") ?: return
        require(version == SUPPORTED_FORMAT) {
            "${file.name} declares export format '$version', and this converter reads " +
                "'$SUPPORTED_FORMAT'. Convert with a matching version of leanix2linkedarchi, " +
                "or re-pull with a matching leanix-pull."
        }
    }

    /**
     * The relations declared on one fact sheet. Entries without a type are dropped;
     * entries without a target or pointing at their owner are dropped and reported.
     */
    private fun relations(
        array: JsonArray?,
        ownerId: String,
        source: String,
    ): List<RawRelation> =
        orEmpty(array).mapNotNull { element ->
            val r = objectOrNull(element) ?: return@mapNotNull null
            val type = string(r, "type") ?: return@mapNotNull null
            val targetId = string(r, "targetId")
            if (targetId == null) {
                // A relation with only one end cannot be emitted; name it in the report.
                report("$source: a '$type' relation on fact sheet $ownerId names no targetId " +
                    "and was skipped — a relationship with one end is not a relationship.")
                return@mapNotNull null
            }
            if (targetId == ownerId) {
                report("$source: fact sheet $ownerId has a '$type' relation to itself; it was skipped.")
                return@mapNotNull null
            }
            RawRelation(
                id = string(r, "id"),
                type = type,
                targetId = targetId,
                targetType = string(r, "targetType"),
                activeFrom = string(r, "activeFrom"),
                activeUntil = string(r, "activeUntil"),
                description = string(r, "description"),
            )
        }

    private fun lifecycle(o: JsonObject?): Lifecycle? {
        if (o == null) return null
        val phases = orEmpty(arrayOrNull(o, "phases")).mapNotNull { element ->
            val p = objectOrNull(element) ?: return@mapNotNull null
            val phase = string(p, "phase") ?: return@mapNotNull null
            Phase(phase = phase, startDate = string(p, "startDate"))
        }
        val current = string(o, "current")
        return if (current == null && phases.isEmpty()) null else Lifecycle(current, phases)
    }

    private fun tags(array: JsonArray?): List<Tag> =
        orEmpty(array).mapNotNull { element ->
            val t = objectOrNull(element) ?: return@mapNotNull null
            val name = string(t, "name") ?: return@mapNotNull null
            Tag(string(t, "id"), name, string(t, "group"))
        }

    /**
     * A subscription with neither an email nor a role carries no claim and is dropped.
     */
    private fun subscriptions(array: JsonArray?): List<Subscription> =
        orEmpty(array).mapNotNull { element ->
            val s = objectOrNull(element) ?: return@mapNotNull null
            val email = string(s, "email")
            val roles = strings(arrayOrNull(s, "roles"))
            if (email == null && roles.isEmpty()) return@mapNotNull null
            Subscription(email = email, type = string(s, "type"), roles = roles)
        }

    /**
     * Every scalar field by trimmed name, with its trimmed text. Blank names,
     * blank values and nested values are skipped.
     */
    private fun fields(o: JsonObject?): Map<String, String> {
        if (o == null) return emptyMap()
        val fields = mutableMapOf<String, String>()
        for ((name, value) in o.entrySet()) {
            if (name == null) continue
            val key = name.trim()
            if (key.isEmpty()) continue
            // Only scalar values are kept.
            if (!value.isJsonPrimitive) continue
            val text = value.asString.trim()
            if (text.isEmpty()) continue
            fields[key] = text
        }
        return fields
    }

    private fun string(o: JsonObject, key: String): String? =
        o.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }

    private fun number(o: JsonObject, key: String): Double? =
        o.get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble

    private fun objectOrNull(o: JsonObject, key: String): JsonObject? =
        o.get(key)?.takeIf { it.isJsonObject }?.asJsonObject

    private fun arrayOrNull(o: JsonObject, key: String): JsonArray? =
        o.get(key)?.takeIf { it.isJsonArray }?.asJsonArray

    private fun objectOrNull(e: JsonElement): JsonObject? = if (e.isJsonObject) e.asJsonObject else null

    private fun strings(array: JsonArray?): List<String> =
        orEmpty(array).mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString?.trim()?.takeIf { s -> s.isNotEmpty() } }

    private fun orEmpty(array: JsonArray?) = array ?: JsonArray()

    private companion object {
        // The only export format this parser reads.
        const val SUPPORTED_FORMAT = "v1"
    }
}
