/*
 * Reads one or more export JSON files and counts each fact sheet type, type/subtype pair and
 * declared relation type. It then classifies every name against an optional type mapping and the
 * chosen meta model, and writes no graph. call drives the run: it loads the mapping, resolves the
 * meta model, expands directories into files, tallies names into sorted maps and turns each entry
 * into a Row through classify or classifySubType. It then prints the types, subtypes and relations
 * sections and a summary. Only rows in State.FALLBACK count as unmapped, and they set the exit
 * code only when --fail-on-unmapped is given.
 */
package archi.linked.converter.leanix

import archi.linked.converter.core.TypeMapping
import org.slf4j.LoggerFactory
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters
import java.io.File
import java.util.concurrent.Callable

/**
 * The description lines are what picocli prints for --help; mixinStandardHelpOptions adds --help
 * and --version.
 */
@Command(
    name = "mapping-report",
    mixinStandardHelpOptions = true,
    description = [
        "Report which fact sheet types, subtypes and relations in an export reach a published class, and which fall back.",
        "",
        "The other half of 'leanix-pull introspect'. That says what a workspace declares; this says what this",
        "converter will do with it — without writing a graph, so it can be run before a first conversion and",
        "in CI as a gate.",
        "",
        "  leanix2linkedarchi mapping-report models/leanix/factsheets.json",
        "",
        "Exit code 0 when everything maps, 1 when anything falls back, so --fail-on-unmapped can hold a",
        "pipeline. Reading an export rather than a pull configuration is deliberate: the export is what gets",
        "converted, so this reports on the data that will actually reach the graph."
    ]
)
/**
 * Picocli fills the annotated fields before invoking call, and the Int that call returns becomes
 * the process exit code.
 */
class MappingReportCommand : Callable<Int> {

    private val log = LoggerFactory.getLogger(MappingReportCommand::class.java)

    /**
     * Arity 1..* makes picocli reject a run with no path; a directory is expanded in call rather
     * than here.
     */
    @Parameters(description = ["LeanIX export JSON file(s) or directory."], arity = "1..*")
    lateinit var inputs: List<File>

    @Option(names = ["--type-mapping"],
        description = ["Type mapping to take into account, so an entry that resolves a fall-back is reported as resolved."])
    var typeMappingFile: File? = null

    /**
     * Kept as a raw token and resolved in call; an unknown token throws there, after the type
     * mapping has loaded but before any export is read.
     */
    @Option(names = ["--meta-model"], defaultValue = "v4",
        description = ["Report against this published meta model: v4 | v3 (default: \${DEFAULT-VALUE}). Must match what the conversion will use, or the report describes a run that will not happen."])
    var metaModel: String = LeanIxMetaModel.DEFAULT.token

    @Option(names = ["--fail-on-unmapped"], defaultValue = "false",
        description = ["Exit 1 when any type or relation falls back. For a pipeline that should not publish a graph with untyped edges in it."])
    /**
     * Off by default, so the command exits 0 even when rows fall back.
     */
    var failOnUnmapped = false

    override fun call(): Int {
        val typeMapping = TypeMapping.loadOrEmpty(typeMappingFile)
        val selected = LeanIxMetaModel.fromToken(metaModel)
            ?: throw IllegalArgumentException("Unknown --meta-model '$metaModel'. Accepted: ${LeanIxMetaModel.TOKENS}")

        // Directories are walked recursively and keep only files whose extension is json in any
        // case; a path given directly is used whatever its extension.
        val files = inputs.flatMap { input ->
            if (input.isDirectory) input.walkTopDown()
                .filter { it.isFile && it.extension.equals("json", ignoreCase = true) }
                .toList()
            else listOf(input)
        }
        // Fires when, for example, every input is a directory holding no json file.
        require(files.isNotEmpty()) { "No export file found in: ${inputs.joinToString(", ")}" }

        // Sorted maps make each section print in name order; merge with Int::plus counts
        // occurrences, so three Application sheets give Application=3.
        val types = sortedMapOf<String, Int>()
        val relations = sortedMapOf<String, Int>()
        val subTypes = sortedMapOf<String, Int>()
        for (file in files) {
            val exportModel = LeanIxExportParser { }.parse(file, "mapping-report")
            for (sheet in exportModel.factSheets) {
                types.merge(sheet.type, 1, Int::plus)
                // The subtype is trimmed and a blank one is skipped, so " Microservice " on an
                // Application sheet is counted under "Application/Microservice".
                sheet.subType?.trim()?.takeIf { it.isNotEmpty() }?.let {
                    subTypes.merge("${sheet.type}/$it", 1, Int::plus)
                }
            }
            for (relation in exportModel.relations) {
                // Each declared type of a relation is counted, so one relation with two declared
                // types adds to two entries.
                for (declared in relation.declaredTypes) {
                    relations.merge(declared, 1, Int::plus)
                }
            }
        }

        val typeRows = types.map { (name, count) -> classify(name, count, typeMapping, selected, isType = true) }
        val relationRows = relations.map { (name, count) -> classify(name, count, typeMapping, selected, isType = false) }
        val subTypeRows = subTypes.map { (name, count) -> classifySubType(name, count, typeMapping, selected) }

        println("Read ${files.size} export file(s): ${files.joinToString(", ") { it.name }}")
        println("Reporting against LeanIX Meta Model ${selected.token} (${selected.prefix}:)")
        println()
        section("Fact sheet types", typeRows)
        section("Fact sheet subtypes", subTypeRows)
        section("Relations", relationRows)

        // The hint needs at least one type, so an export with no fact sheets does not trigger it.
        if (subTypes.isEmpty() && types.isNotEmpty()) {
            println("No fact sheet in this export carries a subtype. If the workspace has any, the pull did not ask: " +
                "a subtype rides on a field (conventionally 'category'), so it needs 'subType: category' on the " +
                "type in the pull configuration. 'leanix-pull introspect' writes that wherever the schema has the field.")
            println()
        }

        // NOT_APPLICABLE rows are left out here, so they never fail the gate or appear in the
        // remedy list.
        val unmapped = (typeRows + subTypeRows + relationRows).filter { it.state == State.FALLBACK }
        summarise(typeRows, subTypeRows, relationRows, unmapped, selected)
        return if (failOnUnmapped && unmapped.isNotEmpty()) 1 else 0
    }

    /**
     * A mapping entry wins first and makes the row MAPPED. For a relation, the raw name is tried
     * and then its canonical type. Otherwise a type is PUBLISHED if the meta model lists it and
     * FALLBACK if not, and a relation depends on whether the meta model declares relationships and
     * whether the name resolves to a published class.
     */
    private fun classify(name: String, count: Int, typeMapping: TypeMapping, metaModel: LeanIxMetaModel, isType: Boolean): Row {
        val mapped = if (isType) {
            typeMapping.elementClassIriOrNull(name)
        } else {
            typeMapping.relationshipClassIriOrNull(name)
                ?: typeMapping.relationshipClassIriOrNull(LeanIxRelation.resolve(name).canonicalType)
        }
        // The note shows only the last path segment of the mapped IRI, through shorten.
        if (mapped != null) return Row(name, count, State.MAPPED, shorten(mapped))

        if (isType) {
            // A recognised fact sheet type uses its own class; anything else falls back to the generic FactSheet.
            if (name in metaModel.factSheetTypes) {
                return Row(name, count, State.PUBLISHED, "${metaModel.prefix}:${name}")
            }
            // Say so when the type exists in the other Meta Model.
            val note = if (name in metaModel.other.factSheetTypes) {
                "${metaModel.prefix}:FactSheet only — a ${metaModel.other.token} type"
            } else {
                "${metaModel.prefix}:FactSheet only"
            }
            return Row(name, count, State.FALLBACK, note)
        }

        // This check runs after the mapping lookup, so a mapped relation is still MAPPED under a
        // meta model that publishes no relationships.
        if (!metaModel.declaresRelationships) {
            // Not a gap: this meta model publishes no relationship classes for a mapping to point at.
            return Row(name, count, State.NOT_APPLICABLE,
                "Meta Model ${metaModel.token} publishes no relationships")
        }
        val published = LeanIxRelation.resolve(name).published
        return if (published != null) {
            Row(name, count, State.PUBLISHED, "${metaModel.prefix}:${published.qualifiedClass}")
        } else {
            Row(name, count, State.FALLBACK, "no LeanIX class")
        }
    }

    /**
     * Resolves a "Type/subType" name: a `--type-mapping` entry first, then the v4 per-subtype class,
     * then a fact sheet class named like the capitalised subtype; anything else falls back.
     */
    private fun classifySubType(qualified: String, count: Int, typeMapping: TypeMapping, metaModel: LeanIxMetaModel): Row {
        // For "Application/microservice" this gives subType "microservice" and capitalised
        // "Microservice".
        val subType = qualified.substringAfter('/')
        // Only the first character is upper-cased; the empty check keeps subType[0] from throwing.
        val capitalised = if (subType.isEmpty()) subType else subType[0].uppercaseChar() + subType.substring(1)

        // A mapping keyed by the qualified name, or by the bare subtype, which takes effect under any type.
        val mapped = typeMapping.elementClassIriOrNull(qualified)
            ?: typeMapping.elementClassIriOrNull(subType)
            ?: typeMapping.elementClassIriOrNull(capitalised)
        if (mapped != null) return Row(qualified, count, State.MAPPED, shorten(mapped))

        // The per-subtype class lookup applies only to V4; other meta models go straight to the
        // capitalised-name check.
        if (metaModel == LeanIxMetaModel.V4) {
            val published = LeanIxVocabulary.subTypeClassFor(qualified.substringBefore('/'), subType)
            if (published != null) {
                return Row(qualified, count, State.PUBLISHED, "${metaModel.prefix}:$published")
            }
        }
        // This checks factSheetClasses, not factSheetTypes, so a subtype can match a class that
        // classify would not accept as a type.
        if (capitalised in metaModel.factSheetClasses) {
            return Row(qualified, count, State.PUBLISHED, "${metaModel.prefix}:$capitalised")
        }
        return Row(qualified, count, State.FALLBACK, "no ${metaModel.prefix}:$capitalised — map it, or --ns-vocab mints one")
    }

    /**
     * An empty list prints nothing, not even the heading, so an export without subtypes shows no
     * subtypes section.
     */
    private fun section(title: String, rows: List<Row>) {
        if (rows.isEmpty()) return
        println("$title (${rows.size}):")
        // Names are padded to the longest one and counts right-aligned to five characters; every
        // marker is eight characters, as wide as FALLBACK, so the columns line up.
        val width = rows.maxOf { it.name.length }
        for (row in rows) {
            val marker = when (row.state) {
                State.PUBLISHED -> "ok      "
                State.MAPPED -> "mapped  "
                State.NOT_APPLICABLE -> "n/a     "
                State.FALLBACK -> "FALLBACK"
            }
            println("  $marker ${row.name.padEnd(width)}  ${row.count.toString().padStart(5)}  ${row.note}")
        }
        println()
    }

    private fun summarise(
        typeRows: List<Row>,
        subTypeRows: List<Row>,
        relationRows: List<Row>,
        unmapped: List<Row>,
        metaModel: LeanIxMetaModel
    ) {
        val all = typeRows + subTypeRows + relationRows
        val published = all.count { it.state == State.PUBLISHED }
        val mapped = all.count { it.state == State.MAPPED }
        val notApplicable = all.count { it.state == State.NOT_APPLICABLE }
        // The n/a clause is appended only when at least one row is NOT_APPLICABLE.
        println("$published published, $mapped mapped by --type-mapping, ${unmapped.size} falling back." +
            if (notApplicable > 0) " $notApplicable with no class to reach." else "")
        // With nothing falling back, the summary ends after one line and the remedy list and log
        // entry are skipped.
        if (unmapped.isEmpty()) {
            println(
                if (notApplicable > 0)
                    "Nothing is unmapped. The n/a rows are not gaps to close: Meta Model ${metaModel.token} " +
                    "publishes no relationships, so those edges carry their field name on dct:type and nothing " +
                    "else. Point them at a vocabulary with --type-mapping if you want them typed."
                else "Everything in this export reaches a class. Nothing to do."
            )
            return
        }
        println()
        println("What falls back, and what it costs:")
        // Names in these sets tell which kind of row each unmapped entry came from, because all
        // three lists are merged into unmapped.
        val subTypeNames = subTypeRows.map { it.name }.toSet()
        val relationNames = relationRows.map { it.name }.toSet()
        for (row in unmapped) {
            // A name missing from the meta model in use may exist in the other one; then the advice is to
            // switch meta model rather than to write a mapping.
            val remedy = when {
                row.name in metaModel.other.factSheetTypes ->
                    "re-run with --meta-model ${metaModel.other.token}"
                // Subtype rows are told apart by their "Type/subType" name, which is checked
                // before the relation set and the type fallback.
                row.name in subTypeNames ->
                    "map it under 'elements:' keyed '${row.name}' — or keyed '${row.name.substringAfter('/')}' " +
                        "to catch it under any type — or --ns-vocab"
                // The suggested key is the canonical type, which matches the second lookup that
                // classify makes for relations.
                row.name in relationNames ->
                    "map it under 'relationships:' keyed '${LeanIxRelation.resolve(row.name).canonicalType}'"
                else -> "map it under 'elements:' keyed '${row.name}'"
            }
            println("  ${row.name}: ${row.note} — $remedy")
        }
        println()
        println("A fall-back is emitted, not dropped: the resource carries arch:QualifiedRelationship or " +
            "${metaModel.prefix}:FactSheet and is reachable, but nothing says what kind of thing it is.")
        // This extra line is printed only when at least one subtype row falls back.
        if (unmapped.any { it.name in subTypeNames }) {
            println("An unmapped subtype is the narrower loss: the fact sheet is still typed as its parent, " +
                "so it is findable, but nothing distinguishes it from the rest of that type.")
        }
        // This remark is printed only for a meta model that declares relationships, since only
        // then can a relation row be FALLBACK.
        if (metaModel.declaresRelationships) {
            println("Every relationship the documented LeanIX v4 metamodel has is published, so a fall-back " +
                "here means this workspace renamed something or added its own.")
        }
        // The count is logged after all console output, so the log and the printed summary report
        // the same number.
        log.info("{} name(s) fall back", unmapped.size)
    }

    /** The part of the IRI after the last '/', or the whole IRI when that part is empty. */
    private fun shorten(iri: String): String {
        // For "ns/classes/Application" this returns "Application"; for "ns/classes/" the segment
        // is empty and the whole IRI is returned.
        val segment = iri.substringAfterLast('/')
        return if (segment.isEmpty()) iri else segment
    }

    /**
     * PUBLISHED means the meta model supplies the class, MAPPED means a --type-mapping entry does,
     * NOT_APPLICABLE means there is no class to reach, and FALLBACK means the generic class is
     * used.
     */
    private enum class State { PUBLISHED, MAPPED, NOT_APPLICABLE, FALLBACK }

    /**
     * The note carries either the class that was reached or the reason for a fall-back, and
     * section prints it as the last column.
     */
    private data class Row(val name: String, val count: Int, val state: State, val note: String)
}
