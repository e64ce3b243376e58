/*
 * Turns one or more LeanIX fact sheet exports into one merged RDF model and writes that model to
 * every requested output. Before reading any export, run() checks option combinations, loads the
 * type mapping and meta model, parses the optional diagram export and its index, and narrows the
 * inputs through the diagrams index selection when one is given. LeanIxExportParser parses each
 * remaining input, and LinkedArchiEmitter converts it using ConversionOptions built for that
 * input. Its statements and namespaces go into a single LinkedHashModel, which ConversionVerifier
 * checks before RdfIo.writeAll writes it once per OutputSpec. Picocli must fill the lateinit
 * fields before run() is called.
 */
package archi.linked.converter.leanix

import archi.linked.converter.core.ConversionVerifier
import archi.linked.converter.core.DeclaredIdentity
import archi.linked.converter.core.DiagramsIndex
import archi.linked.converter.core.LifecycleState
import archi.linked.converter.core.ModelIdOption
import archi.linked.converter.core.OutputSpec
import archi.linked.converter.core.RdfIo
import archi.linked.converter.core.TypeMapping
import archi.linked.converter.core.UriUtil
import archi.linked.converter.core.cli.ProvenanceOptions
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.slf4j.LoggerFactory
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters
import java.io.File

/**
 * The input is the canonical export `leanix-pull` writes, not a live workspace. Fetching is a
 * separate step so that a conversion reads a file: the same export gives the same graph today
 * and in six months, and the export itself can be reviewed as a diff before it becomes triples.
 *
 * ```
 * leanix-pull pull --subdomain acme --type BusinessCapability,Application,Interface \
 *   -o models/leanix/factsheets.json --write-index
 *
 * leanix2linkedarchi convert models/leanix/factsheets.json \
 *   --diagrams-index models/leanix/factsheet-index.yaml \
 *   --diagrams-root models/leanix/ \
 *   --base-iri https://example.org/la/ --format TRIG -o out.trig
 * ```
 */
@Command(
    name = "convert",
    mixinStandardHelpOptions = true,
    description = [
        "Convert a LeanIX export to Linked.Archi RDF.",
        "",
        "The input is the canonical export 'leanix-pull' writes, not a live workspace. Fetching is a",
        "separate step so that a conversion reads a file: the same export gives the same graph today",
        "and in six months, and the export itself can be reviewed as a diff before it becomes triples.",
        "",
        "  leanix-pull pull --subdomain acme --type BusinessCapability,Application,Interface \\",
        "    -o models/leanix/factsheets.json --write-index",
        "",
        "  leanix2linkedarchi convert models/leanix/factsheets.json \\",
        "    --diagrams-index models/leanix/factsheet-index.yaml \\",
        "    --diagrams-root models/leanix/ \\",
        "    --base-iri https://example.org/la/ --format TRIG -o out.trig",
    ],
)
/**
 * Picocli binds the annotated fields and then calls run(). A lateinit field read before binding
 * throws UninitializedPropertyAccessException.
 */
class ConvertCommand : Runnable {

    private val log = LoggerFactory.getLogger(ConvertCommand::class.java)

    @Parameters(
        arity = "1..*",
        description = ["LeanIX export JSON file(s) or directory."],
    )
    /**
     * The arity means at least one path is required. A directory is walked recursively for files
     * whose extension is json in any case, while a plain file is taken whatever its extension.
     */
    lateinit var inputs: List<File>

    @Option(
        names = ["-o", "--output"], required = true,
        description = [
            "Output artifact, as path[:FORMAT[:PROFILE]]. Repeatable: give it several times to write " +
                "several artifacts from one conversion. FORMAT is TRIG, TURTLE, JSONLD, RDFXML, NTRIPLES " +
                "or NQUADS, defaulting to the file extension or --format. PROFILE is full, no-geometry, " +
                "no-views or no-diagrams (default: full): full is everything; no-geometry keeps the " +
                "diagrams and what is on them but drops coordinates and styling; no-views says which " +
                "diagrams exist without their contents; no-diagrams is the architecture alone. " +
                "Example: -o out/m.trig -o out/m.ttl -o out/m-model.ttl:TURTLE:no-diagrams",
        ],
    )
    /**
     * Each entry becomes an OutputSpec at the start of run(), before any conversion. Every spec
     * receives the same merged model, which is filtered only by its own profile.
     */
    lateinit var outputs: List<String>

    @Option(
        names = ["--format"],
        description = [
            "Default output format for any --output that does not name one: " +
                "TRIG | TURTLE | JSONLD | RDFXML | NTRIPLES | NQUADS. Optional — the file extension is used when neither is given.",
        ],
    )
    /**
     * When this is null and a spec names no format, the output file's extension decides the
     * format.
     */
    var format: String? = null

    @Option(names = ["--base-iri"], required = true, description = ["Base IRI for minting resource IRIs."])
    lateinit var baseIri: String

    @Option(
        names = ["--require-id"],
        description = ["Fail instead of deriving a model id from the input filename."],
        defaultValue = "false",
    )
    /**
     * Passed unchanged to DeclaredIdentity.modelId for each input, which resolves that input's id.
     */
    var requireId: Boolean = false

    @Option(
        names = ["--model-id"],
        description = ["Model identifier. Derived from filename if omitted."],
    )
    /**
     * Resolved once by ModelIdOption.resolve against the number of active inputs and whether an
     * index is in use. An index entry's own model id still overrides it for that input.
     */
    var modelId: String? = null

    @Option(
        names = ["--meta-model"],
        defaultValue = "v4",
        description = [
            "Which published SAP LeanIX meta model the workspace is shaped by: v4 | v3 (default: \${DEFAULT-VALUE}).",
            "v4 types fact sheets in lmm: and conforms the model to lmmmm:LeanIXv4. v3 types them in lmm3: and conforms to lmm3mm:LeanIXv3 — the right answer for a workspace that still has UserGroup, Project, Process and TechPlatform fact sheets.",
            "v3 publishes fact sheet classes only, so a v3 run emits no LeanIX relationship classes. The v4 ones are not borrowed: their endpoint shapes name v4 classes at both ends.",
        ],
    )
    /**
     * Kept as the raw token and mapped by LeanIxMetaModel.fromToken in run(). An unknown token
     * throws IllegalArgumentException before any export is parsed.
     */
    var metaModel: String = LeanIxMetaModel.DEFAULT.token

    @Option(
        names = ["--type-mapping"],
        description = [
            "YAML type-mapping override. More useful here than for the other converters: a LeanIX metamodel is configured per workspace, so this is how a workspace's own fact sheet types are pointed at a published vocabulary.",
        ],
    )
    var typeMappingFile: File? = null

    @Option(
        names = ["--diagrams-export"],
        description = [
            "LeanIX diagram export from 'leanix-pull pull-diagrams'. This is the only route to an arch:View: a LeanIX diagram is a view, and a fact sheet export is not — it says what is in the workspace, not what anyone chose to show. Converted alongside the inventory so each view's nodes point at the elements it shows.",
        ],
    )
    var diagramsExport: File? = null

    @Option(
        names = ["--diagram-index"],
        description = [
            "Per-diagram YAML declaring each diagram's 'viewpoint:' and 'status:', keyed by LeanIX diagram id." +
                " A viewpoint cannot be inferred — two published LeanIX viewpoints cover identical concept sets — so this is where one is declared. Scaffolded by 'pull-diagrams --write-index'.",
        ],
    )
    /**
     * run() only loads this file when a diagram export was parsed. Otherwise DiagramIndex.load
     * receives null.
     */
    var diagramIndexFile: File? = null

    @Option(
        names = ["--ns-viewpoints"],
        description = [
            "Namespace for a viewpoint written as a bare name in the diagram index (default: the published LeanIX catalogue). An absolute IRI in the index bypasses this.",
        ],
    )
    /**
     * run() normalises this value with UriUtil.ensureNamespaceTerminator before putting it into
     * ConversionOptions.
     */
    var nsViewpoints: String = "https://meta.linked.archi/leanix/viewpoints#"

    @Option(
        names = ["--diagrams-index"],
        description = [
            "YAML index mapping export filenames to model IDs and publish status. " +
                "When provided, only indexed files are processed — every lifecycle state, " +
                "unless --exclude-states says otherwise. It is also the only route for " +
                "extension data, since an export has no extension point of its own.",
        ],
    )
    /**
     * Drives DiagramsIndex.select, which decides which input files run. It is also handed to
     * provenance resolution.
     */
    var diagramsIndex: File? = null

    @Option(
        names = ["--diagrams-root"],
        description = ["Root directory for resolving relative file paths in the index."],
    )
    var diagramsRoot: File? = null

    @Option(
        names = ["--exclude-states"],
        split = ",",
        description = [
            "Leave index entries in these lifecycle states out of the run. " +
                "Every state is processed by default. " +
                "Accepted: draft, in-review, publish, deprecated, archived.",
        ],
    )
    /**
     * Picocli splits the value on commas, and LifecycleState.selection turns the names into the
     * state filter given to DiagramsIndex.select. An empty list excludes nothing.
     */
    var excludeStates: List<String> = emptyList()

    @Option(
        names = ["--emit-direct-rel-triples"],
        defaultValue = "true", negatable = true,
        fallbackValue = "true",
        description = [
            "Also emit the published unqualified predicate as a direct triple, e.g. {src} lmm:uses {tgt}, bridged to the relationship resource with rdf:reifies (default). --no-emit-direct-rel-triples leaves it out.",
        ],
    )
    var emitDirectRelTriples: Boolean = true

    @Option(
        names = ["--emit-extension-data"],
        defaultValue = "false",
        description = [
            "Map the index's 'elements:', 'links:' and 'data:' entries onto the fact sheets and the model they annotate. Refer to a fact sheet by its id, its displayName or its name.",
        ],
    )
    var emitExtensionData: Boolean = false

    @Option(
        names = ["--ns-global-id"],
        description = [
            "Base IRI for link targets written without a prefix, so a bare id resolves into the " +
                "cross-model graph. Requires --emit-extension-data.",
        ],
    )
    /**
     * Normalised like the other namespaces and passed on even when extension data is off. In that
     * case run() only warns.
     */
    var nsGlobalId: String? = null

    @Option(
        names = ["--ns-vocab"],
        description = [
            "Base IRI for everything the published LeanIX v4 ontology has no term for: " +
                "completion, lifecycle phases, subscriptions, tag groups, status, and " +
                "workspace-defined fields. The ontology declares no datatype properties, so " +
                "without this those values are dropped rather than minted into a namespace this " +
                "converter does not own.",
        ],
    )
    /**
     * Null stays null in ConversionOptions. Otherwise the value is normalised with
     * UriUtil.ensureNamespaceTerminator.
     */
    var nsVocab: String? = null

    @Option(
        names = ["--factsheet-url-base"],
        description = [
            "Base URL for each fact sheet's schema:url, e.g. https://acme.leanix.net/acme/ — " +
                "include the path if the workspace sits on one. Defaults to what the export " +
                "recorded. Pass an empty value to emit no links.",
        ],
    )
    /**
     * Null, blank and non-blank values are handled as three separate cases when the options are
     * built.
     */
    var factSheetUrlBase: String? = null

    @Option(
        names = ["--emit-stakeholders"],
        defaultValue = "false",
        description = [
            "Mint an arch:Stakeholder per subscriber and arch:conceptOwner from the accountable " +
                "one, so \"who owns this\" is answerable without knowing the graph came from LeanIX. " +
                "Opt-in: it creates resources for people, and the only identity an export offers is " +
                "an email address, which then appears in an IRI as well as in the lmm:subscriberEmail " +
                "literal.",
        ],
    )
    var emitStakeholders: Boolean = false

    @Option(names = ["--emit-skos-labels"], defaultValue = "true", negatable = true, fallbackValue = "true")
    var emitSkosLabels: Boolean = true

    @Option(
        names = ["--label-language"],
        defaultValue = "en",
        description = ["BCP-47 language tag for skos:prefLabel literals (default: \${DEFAULT-VALUE})."],
    )
    var labelLanguage: String = "en"

    @Option(
        names = ["--emit-identifiers", "--emit-skos-notation"],
        defaultValue = "true", negatable = true,
        fallbackValue = "true",
        description = [
            "Write the identifier a source gives a thing as dcterms:identifier, and the name " +
                "composed for a thing it gives none as skos:notation. --emit-skos-notation, this " +
                "option's name up to 1.3.0, is still accepted.",
        ],
    )
    var emitIdentifiers: Boolean = true

    @Mixin
    var provenanceOptions: ProvenanceOptions = ProvenanceOptions()

    override fun run() {
        // Command-level warnings go to both the log and stderr. The parser, emitter and diagram
        // parser lambdas print only to stderr.
        val warn: (String) -> Unit = { msg -> log.warn(msg); System.err.println("[WARN] $msg") }
        val parser = LeanIxExportParser { msg -> System.err.println("[WARN] $msg") }
        val emitter = LinkedArchiEmitter { msg -> System.err.println("[WARN] $msg") }

        // This is only a warning: the run continues and the value still reaches ConversionOptions.
        if (!emitExtensionData && nsGlobalId != null)
            warn("--ns-global-id is ignored without --emit-extension-data: nothing else reads it.")

        val typeMapping = TypeMapping.loadOrEmpty(typeMappingFile)
        // Fails fast, after the type mapping file is loaded but before any diagram or fact sheet
        // file is read.
        val selectedMetaModel = LeanIxMetaModel.fromToken(metaModel)
            ?: throw IllegalArgumentException(
                "Unknown --meta-model '$metaModel'. Accepted: ${LeanIxMetaModel.TOKENS}",
            )

        if (diagramIndexFile != null && diagramsExport == null)
            warn("--diagram-index is ignored without --diagrams-export: it annotates diagrams, and without the diagram export there are none to annotate.")

        // The diagram export is parsed once, up front. The result is null when no export was
        // given.
        val diagrams = diagramsExport?.let { LeanIxDiagramParser { msg -> System.err.println("[WARN] $msg") }.parse(it) }
        // Only read when there is a diagram to describe.
        val diagramIndex = DiagramIndex.load(if (diagrams == null) null else diagramIndexFile, warn)
        // Parsing the output specs before converting lets a problem with the specs be reported
        // through warn before the conversion work starts.
        val outputSpecs = OutputSpec.fromOptions(outputs, format, warn = warn)
        // Every input's statements accumulate in this one model, and because an RDF4J Model is a
        // set of statements, a statement produced by two inputs is held once.
        val merged = LinkedHashModel()

        // The selection reports whether an index was given (isIndexed), which files it includes,
        // and each file's index metadata.
        val selection = DiagramsIndex.select(diagramsIndex, diagramsRoot, LifecycleState.selection(excludeStates))
        // With an index, files found by walking a directory and files named directly must both be
        // included by the selection. Without one, every json file under a directory and every
        // named file is converted. The list's order matters later: its first entry receives the
        // diagrams and anchors provenance.
        val activeInputs: List<File> = if (selection.isIndexed)
            inputs.flatMap { input ->
                if (input.isDirectory) {
                    input.walkTopDown()
                        .filter { it.isFile && it.extension.equals("json", ignoreCase = true) }
                        .filter { selection.includes(it) }
                        .toList()
                } else {
                    if (selection.includes(input)) listOf(input) else emptyList()
                }
            }
        else inputs.flatMap { input ->
            if (input.isDirectory) {
                input.walkTopDown()
                    .filter { it.isFile && it.extension.equals("json", ignoreCase = true) }
                    .toList()
            } else listOf(input)
        }
        // This is computed once for the whole run. Passing the input count lets resolve account
        // for a single --model-id being applied to several models.
        val explicitId = ModelIdOption.resolve(modelId, activeInputs.size, selection.isIndexed, warn = warn)

        // Run provenance is resolved against the first input.
        val runProvenance = activeInputs.firstOrNull()?.let {
            // With no active inputs this block does not run, so runProvenance stays null.
            provenanceOptions.resolve(it, "leanix2linkedarchi", diagramsIndex = diagramsIndex)
        }

        // The diagrams are attached to the first input only.
        if (diagrams != null && activeInputs.size > 1)
            // The warning is informational. The restriction itself happens where the diagrams
            // option is set for each input.
            warn("${diagrams.diagrams.size} diagram(s) were read but ${activeInputs.size} fact sheet exports are being converted, " +
                "which are ${activeInputs.size} separate models. The views are attached to '${activeInputs.first().name}' only, " +
                "since a view belongs to one model and duplicating it across all of them would claim each model has its own copy of the same diagram.")

        // Inputs are converted in list order. A missing file throws here, and because output is
        // written only after this loop, nothing is written.
        activeInputs.forEach { input ->
            if (!input.exists()) throw IllegalArgumentException("Input not found: ${input.absolutePath}")

            // An index entry's model id takes precedence over --model-id.
            val meta = selection.metadataFor(input)
            // The precedence is index entry id, then the resolved --model-id. DeclaredIdentity
            // then settles the final id from the input file and requireId, for example by deriving
            // it from the filename unless requireId forbids that.
            val mid = DeclaredIdentity.modelId(meta?.modelId ?: explicitId, input, requireId, warn = warn)

            // The model id is passed into parsing, so it is fixed before the emitter runs.
            val model = parser.parse(input, mid)
            val opts = ConversionOptions(
                inputFile = input,
                baseIri = baseIri,
                modelId = mid,
                typeMapping = typeMapping,
                metaModel = selectedMetaModel,
                emitSkosLabels = emitSkosLabels,
                labelLanguage = labelLanguage,
                emitIdentifiers = emitIdentifiers,
                emitDirectRelTriples = emitDirectRelTriples,
                nsVocab = nsVocab?.let { UriUtil.ensureNamespaceTerminator(it) },
                factSheetUrlBase = when {
                    factSheetUrlBase?.isNotBlank() == true -> factSheetUrlBase
                    // The option was omitted, so the workspace URL recorded in the export is used;
                    // that may itself be null. An empty or blank value falls through to null, and
                    // then no links are emitted.
                    factSheetUrlBase == null -> model.workspace?.url
                    else -> null
                },
                metadata = meta,
                emitExtensionData = emitExtensionData,
                nsGlobalId = nsGlobalId?.let { UriUtil.ensureNamespaceTerminator(it) },
                emitStakeholders = emitStakeholders,
                diagrams = if (input == activeInputs.first()) diagrams else null,
                diagramIndex = diagramIndex,
                nsViewpoints = UriUtil.ensureNamespaceTerminator(nsViewpoints),
                runProvenance = runProvenance,
            )
            // Each input is emitted as its own model with its own options. Only the merge below
            // joins them.
            val rdf = emitter.emit(model, opts)
            // Namespace bindings are copied before the statements, one input at a time, into the
            // shared model.
            rdf.namespaces.forEach { merged.setNamespace(it) }
            merged.addAll(rdf)
            // The counts come from the parsed model, not from the emitted triples.
            log.info("Converted: {} ({} fact sheets, {} relationships)", input.name, model.factSheets.size, model.relations.size)
        }

        // This applies only to the indexed case, and the run still goes on to verify and write an
        // empty model. An unindexed run that finds no json files gets no warning here.
        if (activeInputs.isEmpty() && selection.isIndexed)
            warn("No input file matched the index. Check --diagrams-root and the file: paths.")

        // The verifier runs on the merged graph rather than on each input. The comma-joined input
        // names identify the run in whatever it reports through warn.
        ConversionVerifier.reportOwnContract(
            merged,
            activeInputs.joinToString(", ") { it.name },
            warn = warn,
        )

        // The callback fires once per written spec with that spec's triple count, which can differ
        // between specs because of their profiles.
        RdfIo.writeAll(merged, outputSpecs) { spec, triples ->
            log.info("Wrote {} triples to {}", triples, spec.file.path)
            // The profile id is appended in brackets only for a filtering profile, so an output
            // with the full profile prints just the count and path.
            println("Wrote $triples triples to ${spec.file.path}${spec.profile.takeIf { it.isFiltering }?.let { " [${it.id}]" } ?: ""}")
        }
    }
}
