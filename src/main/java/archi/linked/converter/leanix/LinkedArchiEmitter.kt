/*
 * Turns a parsed LeanIX export (fact sheets, relations and, optionally, diagrams) into one RDF4J
 * Model spread over named graphs. `emit` is the only entry point, and its order matters. It first
 * writes the model identity. It then walks every fact sheet and fills `elementIriById`. Only after
 * that does it walk the relations and the diagrams, both of which resolve endpoints through that
 * map. Last come the summary warnings, the architecture state, the extension data and the
 * provenance. Each private helper handles one attribute group. They share per-run "already seen"
 * sets with `reportOnce`, so each gap is written once to both the log and the `report` callback.
 */
package archi.linked.converter.leanix

import archi.linked.converter.core.BaseLinkedArchiEmitter
import archi.linked.converter.core.IriMinting
import archi.linked.converter.core.IriSegment
import archi.linked.converter.core.LinkedArchiVocab
import archi.linked.converter.core.PartIri
import archi.linked.converter.core.ShapeRegistry
import archi.linked.converter.core.Succession
import archi.linked.converter.core.extension.AnnotationSubjects
import archi.linked.converter.core.extension.ExtensionAssertionEmitter
import archi.linked.converter.leanix.LeanIxModel.FactSheet
import archi.linked.converter.leanix.LeanIxModel.Relation
import java.math.BigDecimal
import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Literal
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.util.ModelBuilder
import org.eclipse.rdf4j.model.vocabulary.DCTERMS
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.model.vocabulary.SKOS
import org.eclipse.rdf4j.model.vocabulary.XSD
import org.slf4j.LoggerFactory

/**
 * Emits a LeanIX inventory export, and optionally its diagram export, as linked-archi RDF.
 *
 * Fact sheets become elements in the semantic graph. **Relationships are always reified:** every
 * `Relation` becomes an `arch:QualifiedRelationship` with `arch:source`/`arch:target` and one
 * `dct:type` triple per declared type. The direct source→target triple is added only when it is
 * asked for and a predicate is found for it.
 *
 * Model identity and folders go to the model graph, diagram nodes to the views graph, and run
 * metadata to the provenance graph.
 */
class LinkedArchiEmitter(
    private val report: (String) -> Unit = {},
) : BaseLinkedArchiEmitter("leanix") {

    // Warnings go both here and to the `report` callback, so a caller that ignores the log still
    // sees them.
    private val log = LoggerFactory.getLogger(LinkedArchiEmitter::class.java)

    // Carries type names as plain string literals: the fact sheet type, each declared relation
    // type and the diagram kind. These sit beside the rdf:type classes and do not replace them.
    private val DCT_TYPE  = vf.createIRI("http://purl.org/dc/terms/type")
    private val DCT_CREATED  = vf.createIRI("http://purl.org/dc/terms/created")
    private val DCT_MODIFIED = vf.createIRI("http://purl.org/dc/terms/modified")

    // schema:url holds the workspace, fact-sheet and diagram links. validFrom and validThrough
    // hold a relation's active dates.
    private val SCHEMA_URL           = vf.createIRI("https://schema.org/url")
    private val SCHEMA_VALID_FROM    = vf.createIRI("https://schema.org/validFrom")
    private val SCHEMA_VALID_THROUGH = vf.createIRI("https://schema.org/validThrough")

    /** The RDF 1.2 reifier predicate: `?_ rdf:reifies <<( s p o )>>`. */
    private val RDF_REIFIES = vf.createIRI("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "reifies")

    // Written only on minted stakeholders, with the address in the case it was given.
    private val SCHEMA_EMAIL         = vf.createIRI("https://schema.org/email")

    /**
     * @param model The LeanIX model.
     * @param opts Conversion options.
     * @return An RDF4J Model.
     */
    fun emit(model: LeanIxModel, opts: ConversionOptions): Model {
        // Runs before any IRI is minted or any triple is added, keyed by this run's model id.
        resetState(opts.modelId)

        // Every IRI below comes from this one minter, so graphs, elements, relationships, views,
        // nodes and stakeholders all share one base IRI, notation slug and model id.
        val mint = IriMinting(vf, opts.baseIri, notationSlug, opts.modelId)
        val vocab = LinkedArchiVocab(vf, opts.nsCore, opts.nsCoreVis)

        // The semantic graph holds elements, relationships and views. The model graph holds
        // identity, conformance and folders. The provenance graph holds run metadata and view
        // status. The views graph for diagram nodes is taken from the minter later.
        val gSemantic = mint.semanticGraphIri()
        val gModel = mint.modelGraphIri()
        val gProv = mint.provenanceGraphIri()

        // A single builder accumulates every graph. `namedGraph()` sets the graph that later
        // `add()` calls write to, so each block below selects its graph before adding.
        val mb = ModelBuilder()

        // `registerNamespaces` takes the core options type, so one is rebuilt here from the fields
        // the two option types share.
        registerNamespaces(
            mb,
            archi.linked.converter.core.ConversionOptions(
                opts.inputFile, opts.baseIri, opts.modelId, opts.nsCore, opts.nsCoreVis, opts.typeMapping,
            ),
        )
        // `lmm` is bound on every run because status, tag, subscription, lifecycle-phase and
        // published relationship terms all live under `LMM_NS`.
        mb.setNamespace("lmm", LMM_NS)
        // V4 needs no extra binding here. Any other Meta Model binds its own prefix to its own
        // namespace.
        if (opts.metaModel != LeanIxMetaModel.V4) {
            // The version the workspace published under, so its own names resolve to its own ontology.
            mb.setNamespace(opts.metaModel.prefix, opts.metaModel.ns)
        }
        // Lifecycle stages and `atLifecycleStage` are minted under this namespace by
        // `emitPublishedAttributes` and `stageIri`.
        mb.setNamespace("ap", "https://meta.linked.archi/arch-processes#")
        // The same option gates workspace fields, subtype literals and minted subtype classes, so
        // the prefix is bound only when those can appear.
        opts.nsVocab?.let { mb.setNamespace("vocab", it) }

        // The model resource is typed in the model graph, and every element, relationship and view
        // later points back at it with `inModel`.
        mb.namedGraph(gModel).subject(mint.modelIri()).add(RDF.TYPE, vocab.model)

        // The model graph is selected again right after this call, so the conformance triple lands
        // there whatever graph the call left current.
        emitModelIdentity(mb, mint, gModel, gProv)
        mb.namedGraph(gModel)
            .subject(mint.modelIri())
            .add(vocab.modelConformsToMetamodel, vf.createIRI(opts.metaModel.metamodelIri))

        // Workspace name and link describe the model resource, not any element. The URL is typed
        // xsd:anyURI.
        model.workspace?.let { ws ->
            mb.namedGraph(gModel).subject(mint.modelIri()).add(vocab.schemaName, vf.createLiteral(ws.name))
            ws.url?.let { mb.namedGraph(gModel).subject(mint.modelIri()).add(SCHEMA_URL, vf.createLiteral(it, XSD.ANYURI)) }
        }
        // Each fact-sheet type the export lists becomes a plain dct:type literal on the model.
        for (type in model.factSheetTypes) {
            mb.namedGraph(gModel).subject(mint.modelIri()).add(DCT_TYPE, vf.createLiteral(type))
        }

        // Holds the folder IRIs that `emitFolderMember` files elements, relationships and views
        // under.
        val folders = emitStandardFolders(mb, gModel, vocab, mint, opts.modelId)

        // Fact-sheet id -> element IRI.
        val elementIriById = LinkedHashMap<String, IRI>()

        /** Everything by which each fact sheet can be named in the annotation index. */
        val annotationAliases = ArrayList<Pair<IRI, List<String>>>()

        /**
         * Fact-sheet types and subtypes already warned about. One line per distinct type, however many
         * sheets carry it — the point of the warning is to name the gap, not to count the sheets in it.
         */
        val unknownTypes = mutableSetOf<String>()
        // Keyed "type/subtype", so the same subtype under two fact-sheet types is reported twice.
        val unknownSubTypes = mutableSetOf<String>()
        // Shared by status, subscription type, lifecycle and stakeholder warnings. The key
        // prefixes keep the groups apart, so "status:X" and "lifecycle:X" are reported separately.
        val unknownTokens = mutableSetOf<String>()

        /** How many workspace-defined field values could not be emitted. */
        var droppedAttributes = 0

        /** How many fact sheets carried a subtype that reached neither a class nor a literal. */
        var droppedSubTypes = 0

        /**
         * One Stakeholder per distinct email. Null when the option is off, so nobody accumulates people
         * they were told not to mint.
         */
        val stakeholders = if (opts.emitStakeholders) Stakeholders(mint, opts.labelLanguage) else null

        // This loop must finish before the relation and view passes, because both look endpoints
        // up in `elementIriById`.
        for (fs in model.factSheets) {
            // The IRI is minted from the id alone. A relation or diagram that names a missing id
            // can therefore mint the same IRI on its own.
            val iri = mint.elementIri(fs.id)
            elementIriById[fs.id] = iri
            // Kept in fact-sheet order for `emitExtensionData`, which matches annotation subjects
            // against these names.
            annotationAliases.add(iri to aliasesOf(fs))

            // Selects the semantic graph for every `add` in this iteration. The folder write at
            // the end of the loop may change it, which is why it is reselected here each time
            // round.
            mb.namedGraph(gSemantic)
            mb.add(iri, RDF.TYPE, vocab.element)
            mb.add(iri, RDF.TYPE, vocab.modelConcept)
            mb.add(iri, vocab.inModel, mint.modelIri())
            // Every element gets the Meta Model's generic FactSheet class, whether or not a more
            // specific class is found next.
            mb.add(iri, RDF.TYPE, vf.createIRI(opts.metaModel.ns, "FactSheet"))
            // When null, the element stays a FactSheet only, with its type name kept on dct:type
            // below.
            elementClass(fs, opts, unknownTypes)?.let { cls -> mb.add(iri, RDF.TYPE, cls) }
            // The subtype is a further refinement beneath the element type, so it too is asserted
            // alongside — the element remains a FactSheet underneath.
            val subClass = subTypeClass(fs, opts, unknownSubTypes)
            // Whether a class was found is passed on to `emitSubType`, which decides from it
            // whether the subtype counts as dropped.
            subClass?.let { cls -> mb.add(iri, RDF.TYPE, cls) }

            // prefLabel comes from `label`. altLabel is added only when `name` exists and differs,
            // so a name equal to the label adds nothing.
            if (opts.emitSkosLabels) {
                mb.add(iri, SKOS.PREF_LABEL, labelLiteral(fs.label, opts.labelLanguage))
                fs.name?.let { if (it != fs.label) mb.add(iri, SKOS.ALT_LABEL, labelLiteral(it, opts.labelLanguage)) }
            }
            // The LeanIX id goes out only when identifiers are requested. The IRI is still derived
            // from it either way.
            if (opts.emitIdentifiers) mb.add(iri, DCTERMS.IDENTIFIER, vf.createLiteral(fs.id))

            fs.description?.let { mb.add(iri, SKOS.DEFINITION, vf.createLiteral(it)) }
            // dct:type — the fact-sheet type as reported in the workspace.
            mb.add(iri, DCT_TYPE, vf.createLiteral(fs.type))
            // Both timestamps go through `dateTime`, which falls back to a plain literal when the
            // text is not of the expected form.
            fs.createdAt?.let { mb.add(iri, DCT_CREATED, dateTime(it)) }
            fs.updatedAt?.let { mb.add(iri, DCT_MODIFIED, dateTime(it)) }
            // schema:url — derived deep link to the fact sheet in the workspace.
            factSheetUrl(opts, fs)?.let { mb.add(iri, SCHEMA_URL, vf.createLiteral(it, XSD.ANYURI)) }

            // Status, completion, lifecycle, tags and subscriptions, on the published LeanIX terms.
            emitPublishedAttributes(mb, iri, fs, vocab, unknownTokens, stakeholders)

            // The subtype as a literal, where a class — if any — could not carry it.
            droppedSubTypes += emitSubType(mb, iri, fs, opts, classified = subClass != null)

            // Workspace-defined fields — the one thing the published ontology declares no term for.
            // Without --ns-vocab they are dropped and counted.
            droppedAttributes += emitWorkspaceFields(mb, iri, fs, opts)

            // Folder membership. `elements/` is the required catch-all.
            emitFolderMember(mb, gModel, vocab, folders.elements, iri)
        }

        // Fact-sheet ids a relation names but the export does not contain, reported once per id.
        val unresolved = mutableSetOf<String>()

        // Declared types the published ontology defines no class for, reported once per type.
        val unknownRelations = mutableSetOf<String>()

        // Relations retyped to a class with no qualified predicate mapped, reported once per type.
        val retypedWithoutPredicate = mutableSetOf<String>()

        // Hierarchy edges between sheets of different types.
        val crossTypeHierarchies = mutableSetOf<String>()
        // Used only by `checkHierarchyTypes`. If an id repeats, `associate` keeps the last sheet's
        // type.
        val typeById = model.factSheets.associate { it.id to it.type }

        // Every relation is emitted, including those whose endpoints are missing from the export.
        // `resolve` mints an IRI for them.
        for (rel in model.relations) {
            // The hierarchy check only warns. It runs first and changes nothing about what
            // follows.
            if (rel.hierarchy) checkHierarchyTypes(rel, typeById, crossTypeHierarchies, opts)

            // The segment, and so the IRI, depends only on type and endpoints. Two relations of
            // the same type between the same two sheets therefore share one resource.
            val relSegment = relationshipSegment(rel)
            val relIri = mint.relationshipIri(relSegment)
            // Both ends share the `unresolved` set, so a missing id is reported once even if it
            // appears as source and target of many relations.
            val srcIri = resolve(rel.sourceId, rel, elementIriById, mint, alreadyWarned = unresolved, opts)
            val tgtIri = resolve(rel.targetId, rel, elementIriById, mint, alreadyWarned = unresolved, opts)

            // Relationship triples go to the semantic graph, alongside the elements.
            mb.namedGraph(gSemantic)
            mb.add(relIri, RDF.TYPE, vocab.qualifiedRelationship)
            mb.add(relIri, RDF.TYPE, vocab.modelConcept)
            mb.add(relIri, vocab.inModel, mint.modelIri())
            // Source and target are always asserted on the reified resource. The direct triple
            // further down is optional.
            mb.add(relIri, vocab.source, srcIri)
            mb.add(relIri, vocab.target, tgtIri)
            // Class the relationship was retyped to, if any. An override replaces the LeanIX class outright.
            val mappedClass = rel.declaredTypes.firstNotNullOfOrNull { opts.typeMapping.relationshipClassIriOrNull(it) }
                ?: opts.typeMapping.relationshipClassIriOrNull(rel.canonicalType)
            // A published LeanIX relationship only counts under a Meta Model that declares relationships.
            val published = rel.published?.takeIf { opts.metaModel.declaresRelationships }
            when {
                // A configured class wins outright and suppresses the published LeanIX class, even
                // when one exists.
                mappedClass != null ->
                    mb.add(relIri, RDF.TYPE, vf.createIRI(mappedClass))
                // `published` is already null under a Meta Model that declares no relationships,
                // so this branch never fires there.
                published != null ->
                    mb.add(relIri, RDF.TYPE, vf.createIRI(LMM_NS, published.qualifiedClass))
                // The constant key "v3" means a single explanatory line per run, however many
                // relation types are involved.
                !opts.metaModel.declaresRelationships -> reportOnce(unknownRelations, "v3") {
                    "${opts.inputFile.name}: Meta Model v3 publishes no relationships, so every " +
                        "relationship in this run carries arch:QualifiedRelationship, the workspace's " +
                        "own field name on dct:type, and no LeanIX class. That is the whole of what v3 " +
                        "declares. Use --type-mapping under 'relationships:' to point them at a " +
                        "vocabulary you have chosen."
                }
                else -> reportOnce(unknownRelations, rel.canonicalType) {
                    "${opts.inputFile.name}: relation '${rel.declaredTypes.joinToString("/")}' is not " +
                        "one the published LeanIX v4 ontology declares, so the relationship carries " +
                        "arch:QualifiedRelationship and no LeanIX class. Map it with --type-mapping " +
                        "under 'relationships:' keyed '${rel.canonicalType}'."
                }
            }
            // In a hierarchy the source is the parent, so the target is the narrower concept.
            if (rel.hierarchy) mb.add(tgtIri, SKOS.BROADER, srcIri)
            // One dct:type literal per declared name. A relation known under two field names
            // carries both.
            for (declaredType in rel.declaredTypes) {
                mb.add(relIri, DCT_TYPE, vf.createLiteral(declaredType))
            }
            // A merged relation may carry several LeanIX ids, and each becomes its own
            // dct:identifier.
            if (opts.emitIdentifiers) for (id in rel.leanixIds) mb.add(relIri, DCTERMS.IDENTIFIER, vf.createLiteral(id))
            // The description becomes skos:definition, as it does for fact sheets.
            rel.description?.let { mb.add(relIri, SKOS.DEFINITION, vf.createLiteral(it)) }
            // Active dates are typed xsd:date only when they match `ISO_DATE`. Otherwise they stay
            // plain strings.
            rel.activeFrom?.let { mb.add(relIri, SCHEMA_VALID_FROM, date(it)) }
            rel.activeUntil?.let { mb.add(relIri, SCHEMA_VALID_THROUGH, date(it)) }

            // The published predicates only fit while the relationship keeps its LeanIX class.
            val publishedForPredicates = if (mappedClass == null) published else null
            // Looked up through the same precedence as the class: declared types first, canonical
            // type last.
            val mappedQualified = relationMapping(rel) { opts.typeMapping.qualifiedPredicateIri(it) }
            // Fires only for retyped relations. A relation keeping its LeanIX class falls back to
            // the published qualified predicate without any warning.
            if (mappedClass != null && mappedQualified == null) {
                reportOnce(retypedWithoutPredicate, rel.canonicalType) {
                    "${opts.inputFile.name}: relation '${rel.declaredTypes.joinToString("/")}' is " +
                        "retyped by 'relationships:' to <$mappedClass>, but 'qualifiedPredicates:' " +
                        "names no predicate for it — so it carries arch:hasQualifiedRelationship. " +
                        "The published LeanIX predicate is not used here: its rdfs:range is the LeanIX" +
                        " class the retyping replaced, and a reasoner would infer that class back onto" +
                        " the relationship. Add the qualified form of <$mappedClass> under 'qualifiedPredicates:' keyed '${rel.canonicalType}'."
                }
            }
            // Precedence: the mapped predicate, then the published one (only when not retyped),
            // then the generic `hasQualifiedRelationship`. The result is never null, so every
            // relationship is linked from its source.
            val qualifiedIri: IRI = mappedQualified?.let { vf.createIRI(it) }
                ?: publishedForPredicates?.let { vf.createIRI(LMM_NS, it.qualified) }
                ?: vocab.hasQualifiedRelationship
            // Written from source to relationship, so a source element reaches its relationships
            // without reading arch:source backwards.
            mb.add(srcIri, qualifiedIri, relIri)

            // The one-hop reading src→pred→tgt, opt-in.
            if (opts.emitDirectRelTriples) {
                // Uses the plain-predicate table, which is separate from the qualified one
                // consulted above.
                val directMapped = relationMapping(rel) { opts.typeMapping.predicateIri(it) }
                // Null when neither a mapping nor a published predicate exists. In that case no
                // direct triple is written, even with the option on.
                val directIri: IRI? = directMapped?.let { vf.createIRI(it) }
                    ?: publishedForPredicates?.let { vf.createIRI(LMM_NS, it.unqualified) }
                // The reifies link is added only alongside the direct triple, since it names
                // exactly that triple.
                if (directIri != null) {
                    // The direct triple goes into whichever graph is current, which is still the
                    // semantic graph at this point.
                    mb.add(srcIri, directIri, tgtIri)
                    // Ties the direct triple to the relationship resource that stands for it.
                    mb.add(relIri, RDF_REIFIES, vf.createTriple(srcIri, directIri, tgtIri))
                }
            }

            // Folder membership: every relationship goes to relationships/.
            emitFolderMember(mb, gModel, vocab, folders.relationships, relIri)
        }

        // Counts distinct normalised addresses. Nothing is logged when stakeholder minting is off.
        stakeholders?.let {
            // Reported once for the whole run rather than once per subscriber.
            log.info("{}: minted {} arch:Stakeholder resource(s) from subscriber email addresses", opts.inputFile.name, it.size)
        }

        // Views (diagram exports) report their own summary and data checks where they are emitted.
        opts.diagrams?.let { diagrams ->
            emitViews(mb, diagrams, opts, mint, vocab, folders, gSemantic, gModel, gProv, elementIriById)
        }

        // Summed across all fact sheets, so the line appears once with the total number of dropped
        // field values.
        if (droppedAttributes > 0) {
            val message =
                "${opts.inputFile.name}: $droppedAttributes workspace-defined field value(s) were not " +
                    "emitted. These are the one attribute group the published ontology declares no " +
                    "term for — they are defined per tenant, so there is no set to publish. Pass " +
                    "--ns-vocab <your namespace> to emit them under a namespace you own."
            log.info(message)
            report(message)
        }
        // Counts sheets, not distinct subtypes. Ten sheets sharing one unmapped subtype give 10.
        if (droppedSubTypes > 0) {
            val message =
                "${opts.inputFile.name}: $droppedSubTypes fact sheet(s) have a subtype that reached " +
                    "neither a class nor a literal, so the graph says only what their parent type is. " +
                    "Either map the subtype with --type-mapping under 'elements:', or pass " +
                    "--ns-vocab <your namespace> — which both mints a class for it and keeps the token."
            log.info(message)
            report(message)
        }

        // Architecture state, taken from the conversion metadata. No metadata → no state.
        // The metadata may be absent. Both state values are then null, and this call is still made
        // with them.
        emitArchitectureState(
            mb, gSemantic, vocab, mint.modelIri(),
            architectureState = opts.metadata?.architectureState,
            modelArchitectureState = opts.metadata?.modelArchitectureState,
        )

        // UI-annotation extension data.
        if (opts.emitExtensionData) emitExtensionData(opts, annotationAliases, gSemantic, mint.modelIri(), mb)

        // Provenance graph — always emitted.
        emitProvenance(
            mb = mb,
            gProv = gProv,
            baseIri = opts.baseIri,
            modelIri = mint.modelIri(),
            vocab = vocab,
            src = opts.inputFile,
            metadata = opts.metadata,
            prevModelIri = Succession.successorIri(opts.metadata, opts.baseIri, notationSlug),
            runProvenance = opts.runProvenance,
            gSemantic = listOf(gSemantic), gModel = listOf(gModel),
        )
        // The export's own timestamp.
        model.exportedAt?.let {
            // The export's own timestamp is recorded on the model, in the provenance graph,
            // separate from whatever run time `emitProvenance` writes.
            mb.namedGraph(gProv)
                .subject(mint.modelIri())
                .add(vf.createIRI("http://www.w3.org/ns/prov#", "generatedAtTime"), dateTime(it))
        }
        // Every named graph written above is returned together in one Model.
        return mb.build()
    }

    /**
     * The class a fact sheet of [sheet]'s type becomes, or null when it has none.
     *
     * A configured mapping wins; otherwise the type must be one the chosen Meta Model declares.
     * Anything else is reported once per type.
     */
    private fun elementClass(
        sheet: FactSheet,
        opts: ConversionOptions,
        unknownTypes: MutableSet<String>,
    ): IRI? {
        // The mapping is checked before the Meta Model, so it can also override a type the Meta
        // Model declares.
        opts.typeMapping.elementClassIriOrNull(sheet.type)?.let { return vf.createIRI(it) }

        val metaModel = opts.metaModel
        // A declared type becomes a class whose local name is the type name itself, under the
        // chosen Meta Model's namespace.
        if (sheet.type in metaModel.factSheetTypes) return vf.createIRI(metaModel.ns, sheet.type)

        // The hint is chosen by whether the other Meta Model version knows the type. The message
        // is built only the first time that type is seen.
        reportOnce(unknownTypes, sheet.type) {
            // A type belonging to the other Meta Model version points at a wrongly declared version,
            // not at custom types.
            val hint = when (sheet.type) {
                in metaModel.other.factSheetTypes -> " It is a ${metaModel.other.token} fact sheet " +
                    "type, so this export probably belongs to Meta Model ${metaModel.other.token} — " +
                    "re-run with --meta-model ${metaModel.other.token}."
                else -> " If it is a renamed or custom type, map it with --type-mapping under " +
                    "'elements:' keyed '${sheet.type}'."
            }
            "${opts.inputFile.name}: '${sheet.type}' is not a fact sheet type the published LeanIX " +
                "${metaModel.token} ontology declares, so its fact sheets are typed " +
                "${metaModel.prefix}:FactSheet only, with the name kept on dct:type.$hint"
        }
        // The caller then asserts only the generic FactSheet class for this sheet.
        return null
    }

    /**
     * The class a fact sheet's **subtype** becomes, or null when it has none.
     *
     * The class is asserted in addition to the fact sheet's own type, never instead of it. Tried in
     * order:
     *
     *  1. a type mapping keyed `"<type>/<subtype>"`;
     *  2. a type mapping keyed by the bare subtype;
     *  3. a type mapping keyed by the capitalised subtype;
     *  4. under v4, the published subtype class for that type and subtype;
     *  5. a fact sheet class of the capitalised name the Meta Model declares;
     *  6. a class of the capitalised name under `--ns-vocab`, when it is a valid local name.
     *
     * A subtype that reaches none of these is reported once per type and subtype.
     */
    private fun subTypeClass(
        sheet: FactSheet,
        opts: ConversionOptions,
        unknownSubTypes: MutableSet<String>,
    ): IRI? {
        // A null, empty or all-whitespace subtype yields null with no warning, and `emitSubType`
        // likewise counts it as nothing.
        val subType = sheet.subType?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Only the first character changes: "microservice" becomes "Microservice", and "API" stays
        // "API".
        val capitalised = subType.replaceFirstChar { it.uppercaseChar() }

        // For type "Application" and subtype "microservice", the keys tried are
        // "Application/microservice", then "microservice", then "Microservice".
        opts.typeMapping.elementClassIriOrNull("${sheet.type}/$subType")?.let { return vf.createIRI(it) }
        opts.typeMapping.elementClassIriOrNull(subType)?.let { return vf.createIRI(it) }
        opts.typeMapping.elementClassIriOrNull(capitalised)?.let { return vf.createIRI(it) }

        // The published subtype classes depend on the fact sheet type, so both are looked up together.
        if (opts.metaModel == LeanIxMetaModel.V4) {
            // Only under V4 is the published class looked up by type and subtype together. The
            // raw, uncapitalised subtype is used for that lookup.
            LeanIxVocabulary.subTypeClassFor(sheet.type, subType)?.let { return vf.createIRI(opts.metaModel.ns, it) }
        }
        // Accepts a subtype that already names a fact-sheet class of the Meta Model, such as one
        // equal to a type's capitalised name.
        if (capitalised in opts.metaModel.factSheetClasses) return vf.createIRI(opts.metaModel.ns, capitalised)

        // Only under a namespace the user owns may a class be minted for the token.
        opts.nsVocab?.let { ns ->
            if (isMintableLocalName(capitalised)) return vf.createIRI(ns, capitalised)
        }

        // The message is built once per type/subtype pair. Later sheets with the same pair are
        // silent, though `emitSubType` still counts them.
        reportOnce(unknownSubTypes, "${sheet.type}/$subType") {
            "${opts.inputFile.name}: '${sheet.type}' fact sheets with subtype '$subType' reach no " +
                "class: the published LeanIX ${opts.metaModel.token} ontology declares no " +
                "${opts.metaModel.prefix}:$capitalised, and nothing mapped it. The token is kept, but " +
                "it is a string rather than a type. Map it with --type-mapping under 'elements:' " +
                "keyed '${sheet.type}/$subType' — or keyed '$subType' to map it wherever it " +
                "appears — or pass --ns-vocab <your namespace> to have a class minted for it there."
        }
        // Null here means `emitSubType` counts the sheet as dropped unless a vocab namespace keeps
        // the token as a literal.
        return null
    }

    /**
     * Keeps the subtype token as a **literal** under `--ns-vocab`, next to the class if one was found.
     *
     * Returns 1 when the subtype reached neither a class nor a literal, 0 otherwise.
     */
    private fun emitSubType(mb: ModelBuilder, subject: IRI, sheet: FactSheet, opts: ConversionOptions, classified: Boolean): Int {
        // Applies the same trimming rule as `subTypeClass`, so a blank subtype is neither kept nor
        // counted.
        val subType = sheet.subType?.trim()?.takeIf { it.isNotEmpty() } ?: return 0
        // Without a vocab namespace nothing is written. The sheet counts as dropped only when no
        // class was found either.
        val ns = opts.nsVocab ?: return if (classified) 0 else 1
        // Written even when a class was found, so the raw token survives next to the class.
        mb.add(subject, vf.createIRI(ns, "subType"), vf.createLiteral(subType))
        // A kept literal means the subtype reached the graph, so the sheet is not counted.
        return 0
    }

    /** True when [name] can be appended to a namespace as a local name. */
    private fun isMintableLocalName(name: String) = name.matches(MINTABLE_LOCAL_NAME)

    // The published short name is preferred over the canonical type, so a published relation's
    // segment does not depend on the workspace's field name.
    private fun relationshipSegment(rel: Relation): String {
        val shortType = rel.published?.unqualified ?: rel.canonicalType
        // For type "T" between sheets "a1" and "b2" this gives "T--a1--b2".
        val readable = "$shortType--${rel.sourceId}--${rel.targetId}"
        // The readable form is used whenever it fits. Otherwise `IriSegment.bounded` derives the
        // segment from it.
        return if (IriSegment.fits(readable)) readable else IriSegment.bounded(readable)
    }

    /**
     * The deep link for a fact sheet, or null when no fact sheet URL base is configured.
     *
     * The base comes from the user; the type and id of the sheet complete it.
     */
    private fun factSheetUrl(opts: ConversionOptions, fs: FactSheet): String? {
        // With no base, or only whitespace, no schema:url is written for any fact sheet.
        val base = opts.factSheetUrlBase?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Join on exactly one separator whether or not the base ends in one.
        val prefix = if (base.endsWith("/")) base else "$base/"
        // With base "B" or "B/", a sheet of type "Application" and id "42" gets
        // "B/factsheet/Application/42".
        return "${prefix}factsheet/${fs.type}/${fs.id}"
    }

    /**
     * The attributes emitted on published LeanIX terms: status, completion, lifecycle, tags and
     * subscriptions.
     *
     * A value the published vocabulary does not define is left out and reported once, rather than
     * emitted as a literal the shapes would reject.
     */
    private fun emitPublishedAttributes(
        mb: ModelBuilder,
        subject: IRI,
        fs: FactSheet,
        vocab: LinkedArchiVocab,
        unknownTokens: MutableSet<String>,
        stakeholders: Stakeholders?,
    ) {
        // All published fact-sheet terms are local names under `LMM_NS`, built through this
        // shorthand.
        val lmm = { local: String -> vf.createIRI(LMM_NS, local) }

        // The raw status is upper-cased before lookup, so any letter case matches an upper-case
        // key. The report key keeps the raw form, so "x" and "X" are warned about separately.
        fs.status?.let { raw ->
            val local = LeanIxVocabulary.STATUSES[raw.uppercase()]
            if (local == null) {
                // Unknown statuses are left out rather than written as literals, and each distinct
                // raw value is reported once per run.
                reportOnce(unknownTokens, "status:$raw") {
                    "'$raw' is not a LeanIX fact sheet status. The published set is " +
                        "${LeanIxVocabulary.STATUSES.keys.joinToString(", ")}, and the shapes " +
                        "constrain lmm:factSheetStatus to the matching individuals, so the value was " +
                        "left out rather than emitted as a literal that would fail validation."
                }
            } else {
                // Points at an individual, not a string, so the shapes can check it against the
                // published set.
                mb.add(subject, lmm("factSheetStatus"), lmm(local))
            }
        }

        // `BigDecimal.valueOf` gives an xsd:decimal literal. For a double it goes through the
        // shortest decimal string, so 0.5 stays 0.5.
        fs.completion?.let { mb.add(subject, lmm("completion"), vf.createLiteral(BigDecimal.valueOf(it))) }

        // `current` is the phase the sheet is in now; the phases below are the dated record.
        val atStage = vf.createIRI("https://meta.linked.archi/arch-processes#", "atLifecycleStage")
        // The current phase is a direct triple on the sheet. The dated phases each become their
        // own resource.
        fs.lifecycle?.let { lifecycle ->
            lifecycle.current?.let { stageIri(it, unknownTokens)?.let { stage -> mb.add(subject, atStage, stage) } }
            // A phase is skipped when its stage is unknown (reported) or when its start date is
            // missing or malformed (silent).
            for (phase in lifecycle.phases) {
                val stage = stageIri(phase.phase, unknownTokens) ?: continue
                // A date we cannot read is dropped rather than coerced — xsd:date would reject it.
                val start = phase.startDate?.takeIf { ISO_DATE.matches(it) } ?: continue
                // The fact sheet IRI is stable, so the phase entry hanging off it is too.
                val entry = vf.createIRI("${subject.stringValue()}/phase/${phase.phase}")
                mb.add(subject, lmm("hasLifecyclePhase"), entry)
                mb.add(entry, RDF.TYPE, lmm("LifecyclePhase"))
                mb.add(entry, atStage, stage)
                // The start date has already matched `ISO_DATE`, so it always comes out as
                // xsd:date.
                mb.add(entry, lmm("phaseStart"), date(start))
            }
        }

        // Each tag is written twice: as a plain keyword, and as a Tag resource carrying its name,
        // group and id.
        for (tag in fs.tags) {
            // schema:keywords too, so a generic consumer can read tags without knowing our classes.
            mb.add(subject, vocab.schemaKeywords, vf.createLiteral(tag.name))
            // One tag becomes one resource. Its own id names it when the export has one; otherwise
            // group and name stand in for it.
            val tagIri = tag.id?.let { PartIri.part(subject, "tag", it) }
                ?: PartIri.part(subject, "tag", null, tag.group, tag.name)
            // Tags without an id but with the same group and name become one resource on this
            // sheet.
            mb.add(subject, lmm("hasTag"), tagIri)
            mb.add(tagIri, RDF.TYPE, lmm("Tag"))
            mb.add(tagIri, lmm("tagName"), vf.createLiteral(tag.name))
            // The group is optional. A tag without one carries only its name and perhaps its id.
            tag.group?.let { mb.add(tagIri, lmm("tagGroup"), vf.createLiteral(it)) }
            // The tag id is both the IRI part and a dct:identifier, so it stays readable as a
            // string.
            tag.id?.let { mb.add(tagIri, DCTERMS.IDENTIFIER, vf.createLiteral(it)) }
        }

        // One subscription becomes one resource, named by email and type, or by type and roles
        // when there is no email.
        for (sub in fs.subscriptions) {
            // With an email, the IRI depends on email and type only, so subscriptions with the
            // same pair and different roles merge into one resource.
            val subIri = sub.email?.let { PartIri.part(subject, "subscription", it, sub.type) }
                ?: PartIri.part(subject, "subscription", null, sub.type, *sub.roles.toTypedArray())
            // Every subscription is linked from the sheet, whatever its type or email.
            mb.add(subject, lmm("hasSubscription"), subIri)
            mb.add(subIri, RDF.TYPE, lmm("Subscription"))
            // The address is kept on the subscription as given, whether or not stakeholders are
            // minted.
            sub.email?.let { mb.add(subIri, lmm("subscriberEmail"), vf.createLiteral(it)) }
            // The subscription type is normalised onto the published individuals; the roles are free
            // text and kept as the workspace holds them.
            val accountability = sub.type?.let { raw ->
                LeanIxVocabulary.SUBSCRIPTION_TYPES[raw.uppercase()]?.also { local ->
                    mb.add(subIri, lmm("subscriptionType"), lmm(local))
                } ?: reportOnce(unknownTokens, "subscriptionType:$raw") {
                    "'$raw' is not a LeanIX subscription type. The published set is " +
                        "${LeanIxVocabulary.SUBSCRIPTION_TYPES.keys.joinToString(", ")}, so the value " +
                        "was left out rather than emitted as a literal the shapes would reject."
                }
            }
            // Each role is a separate literal, copied without normalisation.
            for (role in sub.roles) mb.add(subIri, lmm("subscriptionRole"), vf.createLiteral(role))

            // Stakeholders are minted only when asked for.
            if (stakeholders != null) {
                // Reached only when stakeholder minting is on. Without it, subscriptions keep
                // their email literal and nothing else.
                val email = sub.email
                if (email == null) {
                    // One warning per run for all email-less subscriptions, even though the
                    // message names the first sheet it met.
                    reportOnce(unknownTokens, "stakeholder:no-email") {
                        "a subscription on ${fs.id} names roles but no email, so no arch:Stakeholder " +
                            "could be minted for it — an export offers no other identity for a person."
                    }
                } else {
                    // The same address across sheets, in any case or with surrounding spaces,
                    // returns the same stakeholder.
                    val who = stakeholders.iriFor(email, mb, vocab)
                    // Links the subscription to the person. The ownership triple that follows
                    // depends on the normalised subscription type.
                    mb.add(subIri, lmm("subscriber"), who)
                    // An accountable subscriber is the owner of the fact sheet.
                    if (accountability == "Accountable") mb.add(subject, vocab.conceptOwner, who)
                }
            }
        }
    }

    /**
     * Emits the diagram export: views, their membership, and their lifecycle state.
     *
     * Every fact sheet id on a diagram becomes a view node. When the id is in the fact-sheet export
     * the node points at that element; otherwise the element IRI is minted from the id and the gap is
     * reported. Views with no members and index entries for diagrams the export lacks are reported too.
     */
    private fun emitViews(
        mb: ModelBuilder,
        diagrams: LeanIxDiagrams,
        opts: ConversionOptions,
        mint: IriMinting,
        vocab: LinkedArchiVocab,
        folders: BaseLinkedArchiEmitter.StandardFolders,
        gSemantic: IRI,
        gModel: IRI,
        gProv: IRI,
        elementIriById: Map<String, IRI>,
    ) {
        // The namespace is not bound and nothing is emitted when the export holds no diagrams.
        if (diagrams.isEmpty) {
            log.info("{}: the diagram export holds no diagrams, so no view was emitted", diagrams.sourceFile)
            return
        }
        // Bound only when there are diagrams to emit.
        mb.setNamespace("lmmvp", opts.nsViewpoints)

        // Lets diagram ids match fact-sheet ids whatever their case. If two sheet ids differ only
        // by case, the later one wins.
        val elementIriByLowerId = elementIriById.mapKeys { it.key.lowercase() }
        var nodesEmitted = 0
        var viewsWithoutMembers = 0
        val danglingElementIds = mutableSetOf<String>()
        val unknownViewpoints = mutableSetOf<String>()
        // One registry for the whole diagram export. It is handed to `requireDrawnOnce` for each
        // diagram.
        val shapes = ShapeRegistry()

        // Each diagram becomes one view, whether or not the index has an entry for it.
        for (diagram in diagrams.diagrams) {
            val viewIri = mint.viewIri(diagram.id)
            // Null when the index does not annotate this diagram. Title, viewpoint and state then
            // all fall back or are omitted.
            val entry = opts.diagramIndex.entryFor(diagram.id)

            // Node IRIs must be distinct within one view; checked before this view writes a triple.
            requireDrawnOnce(diagram.id, "fact sheet", diagram.factSheetIds, shapes) { id ->
                mint.nodeIri(viewIri, id)
            }

            // View resources sit in the semantic graph. Their nodes go to the separate views graph
            // below.
            mb.namedGraph(gSemantic)
            mb.add(viewIri, RDF.TYPE, vocab.view)
            mb.add(viewIri, RDF.TYPE, vocab.diagram)
            mb.add(viewIri, vocab.inModel, mint.modelIri())
            // A view is part of the model it depicts.
            mb.add(viewIri, vocab.dctIsPartOf, mint.modelIri())

            // A diagram whose name is null and that has no index title gets no label.
            if (opts.emitSkosLabels) {
                // The curated title when the index gives one, the diagram's own name otherwise.
                (entry?.title ?: diagram.name)?.let {
                    mb.add(viewIri, SKOS.PREF_LABEL, labelLiteral(it, opts.labelLanguage))
                }
            }
            // Identifier, description, kind, timestamps and link follow the same pattern as fact
            // sheets.
            if (opts.emitIdentifiers) mb.add(viewIri, DCTERMS.IDENTIFIER, vf.createLiteral(diagram.id))
            diagram.description?.let { mb.add(viewIri, SKOS.DEFINITION, vf.createLiteral(it)) }
            diagram.diagramKind?.let { mb.add(viewIri, DCT_TYPE, vf.createLiteral(it)) }
            diagram.createdAt?.let { mb.add(viewIri, DCT_CREATED, dateTime(it)) }
            diagram.updatedAt?.let { mb.add(viewIri, DCT_MODIFIED, dateTime(it)) }
            diagram.url?.let { mb.add(viewIri, SCHEMA_URL, vf.createLiteral(it, XSD.ANYURI)) }
            // Only a viewpoint named in the index is considered. Diagrams without one carry no
            // conformance triple.
            viewpointIri(entry?.viewpoint, opts, diagram, unknownViewpoints)?.let {
                mb.add(viewIri, vocab.viewConformsToViewpoint, it)
            }
            // Every view is filed under the views folder, empty or not.
            emitFolderMember(mb, gModel, vocab, folders.views, viewIri)
            // The ADMS status of the view lives in the provenance graph.
            entry?.state?.let {
                // The state goes to the provenance graph. The node loop reselects the views graph
                // before writing anything more.
                mb.namedGraph(gProv).subject(viewIri).add(vocab.admsStatusPredicate, vocab.admsStatus(it))
            }

            // Counted here, but the view is still emitted in full.
            if (diagram.factSheetIds.isEmpty()) viewsWithoutMembers++

            for (factSheetId in diagram.factSheetIds) {
                // Matched case-insensitively through the lower-cased map built before the loop.
                val resolved = elementIriByLowerId[factSheetId.lowercase()]
                // A dangling id is still minted as an element IRI, using the id as the parser left
                // it (lower-cased), so the node has a target.
                val elementIri = resolved ?: run {
                    danglingElementIds.add(factSheetId)
                    mint.elementIri(factSheetId)
                }
                // One node per fact sheet on this view.
                val nodeIri = mint.nodeIri(viewIri, factSheetId)
                // Each node's type, view and element go into the views graph.
                mb.namedGraph(mint.viewsGraphIri())
                mb.add(nodeIri, RDF.TYPE, vocab.archNode)
                mb.add(nodeIri, vocab.archVisView, viewIri)
                mb.add(nodeIri, vocab.archElement, elementIri)
                // Counts nodes across all views, for the summary line.
                nodesEmitted++
                // A direct element→view edge, only when the element resolved by this export.
                if (resolved != null) {
                    // The element→view edge is a semantic fact, so it goes to the semantic graph.
                    // The next line switches back for the following node.
                    mb.namedGraph(gSemantic)
                    mb.add(elementIri, vocab.inView, viewIri)
                    mb.namedGraph(mint.viewsGraphIri())
                }
            }
        }

        // Logged on every run that has diagrams. The warnings below only appear when their counts
        // are non-zero.
        log.info(
            "{}: emitted {} view(s) with {} node(s)",
            diagrams.sourceFile, diagrams.diagrams.size, nodesEmitted,
        )
        // One summary line for all empty views, rather than one per diagram.
        if (viewsWithoutMembers > 0) {
            val message =
                "${diagrams.sourceFile}: $viewsWithoutMembers of ${diagrams.diagrams.size} diagram(s) " +
                    "reference no fact sheet, so their views have no members. Either those diagrams are " +
                    "empty, or the pull could not read their layout — 'leanix-pull pull-diagrams " +
                    "--retain-state' says which."
            log.warn(message)
            report(message)
        }
        // Shows at most three ids, so a large gap does not flood the report.
        if (danglingElementIds.isNotEmpty()) {
            val message =
                "${diagrams.sourceFile}: ${danglingElementIds.size} fact sheet(s) shown on a diagram are " +
                    "not in the inventory export, so their view nodes point at elements nothing " +
                    "describes. Add their types to the fact sheet pull — the ids are stable, so the " +
                    "nodes will join up without any IRI moving. First few: " +
                    danglingElementIds.take(3).joinToString(", ")
            log.warn(message)
            report(message)
        }
        // Index entries whose diagram id is absent from this export. They produced no triples
        // above.
        val unmatched = opts.diagramIndex.idsNotIn(diagrams.diagrams.map { it.id }.toSet())
        if (unmatched.isNotEmpty()) {
            val message =
                "${diagrams.sourceFile}: the diagram index annotates ${unmatched.size} diagram(s) the " +
                    "export does not contain, normally one somebody deleted in the workspace. Nothing " +
                    "was emitted for them. First few: ${unmatched.take(3).joinToString(", ")}"
            log.warn(message)
            report(message)
        }
    }

    /**
     * The `arch:viewConformsToViewpoint` IRI for [declared], or null.
     *
     *  1. a value containing `://` is taken as an IRI verbatim;
     *  2. otherwise it is a local name under `--ns-viewpoints`. While that is the published LeanIX
     *     viewpoint namespace, only names the bundled catalogue declares are accepted; any other is
     *     reported once and dropped.
     */
    private fun viewpointIri(
        declared: String?, opts: ConversionOptions, diagram: LeanIxDiagrams.Diagram, unknownViewpoints: MutableSet<String>,
    ): IRI? {
        // A null, empty or blank viewpoint means no conformance triple and no warning.
        val token = declared?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // An absolute IRI bypasses both the namespace and the catalogue check.
        if ("://" in token) return vf.createIRI(token)
        // The catalogue holds only for the published namespace. A caller who moved the tokens to
        // their own namespace owns its names.
        if (opts.nsViewpoints == "https://meta.linked.archi/leanix/viewpoints#" && token !in LeanIxVocabulary.VIEWPOINTS) {
            // Reported once per distinct token. Other diagrams with the same token lose the triple
            // silently.
            reportOnce(unknownViewpoints, token) {
                "'$token' is not a viewpoint the published LeanIX catalogue declares, so diagram " +
                    "${diagram.describedAs} carries no arch:viewConformsToViewpoint. The published " +
                    "set is ${LeanIxVocabulary.VIEWPOINTS.joinToString(", ")}. For a viewpoint of " +
                    "your own, write its full IRI in the index, or point --ns-viewpoints at your " +
                    "namespace."
            }
            // Dropped only under the published namespace. Any other `--ns-viewpoints` accepts
            // every token.
            return null
        }
        // The token is used as the local name just as it stands after trimming.
        return vf.createIRI(opts.nsViewpoints, token)
    }

    /** The stakeholders minted from subscriber emails, one per distinct address. */
    private inner class Stakeholders(
        private val mint: IriMinting,
        private val labelLanguage: String,
    ) {
        /** Keyed by the trimmed, lower-cased address. */
        private val byEmail = LinkedHashMap<String, IRI>()

        /** How many stakeholders were minted. */
        val size: Int get() = byEmail.size

        /**
         * The IRI for [email], minting it and its description the first time the address is seen.
         * Identity is on the normalised address.
         */
        fun iriFor(email: String, mb: ModelBuilder, vocab: LinkedArchiVocab): IRI {
            val key = email.trim().lowercase()
            byEmail[key]?.let { return it }
            val iri = mint.stakeholderIri(slug(key))
            byEmail[key] = iri
            // Written only on first sight, into whatever graph the caller currently has selected.
            mb.add(iri, RDF.TYPE, vocab.stakeholder)
            // A mailbox is the nearest thing to a name the export carries.
            mb.add(iri, SKOS.PREF_LABEL, labelLiteral(email, labelLanguage))
            // The normalised key is kept as the notation, and the address as first seen is kept as
            // label and email.
            mb.add(iri, SKOS.NOTATION, vf.createLiteral(key))
            mb.add(iri, SCHEMA_EMAIL, vf.createLiteral(email))
            return iri
        }

        /**
         * The IRI fragment for an address: readable, safe inside one segment, and ending in a digest
         * of the address, so two addresses that read alike (`a-b@x.org`, `a+b@x.org`) stay two people.
         */
        private fun slug(email: String): String = IriSegment.bounded(email)
    }

    /**
     * The stage a LeanIX lifecycle phase names, or null — having reported it once — when the
     * workspace holds one the published vocabulary never defined. Matched exactly first, then
     * ignoring case.
     */
    private fun stageIri(phase: String, unknownTokens: MutableSet<String>): IRI? {
        // An exact key match is tried before the case-insensitive scan. When several keys differ
        // only by case, the scan takes the first in map order.
        val local = LeanIxVocabulary.LIFECYCLE_STAGES[phase]
            ?: LeanIxVocabulary.LIFECYCLE_STAGES.entries.firstOrNull { it.key.equals(phase, ignoreCase = true) }?.value
        // Unknown phases are reported once per distinct raw text. The caller then skips the phase.
        if (local == null) {
            reportOnce(unknownTokens, "lifecycle:$phase") {
                "'$phase' is not a LeanIX lifecycle phase. The published set is " +
                    "${LeanIxVocabulary.LIFECYCLE_STAGES.keys.joinToString(", ")}, mapped onto the " +
                    "five stages of ap:ApplicationLifecycle, so the value was left out rather than " +
                    "emitted as a literal the shapes would reject."
            }
            return null
        }
        // Stage local names are resolved under the arch-processes namespace, the same one `ap` is
        // bound to.
        return vf.createIRI("https://meta.linked.archi/arch-processes#", local)
    }

    /**
     * Emits the workspace-defined fields and returns how many could not be emitted.
     *
     * Returns the count rather than reporting directly: the caller accumulates it across every fact
     * sheet, so the line is printed once with a useful number.
     */
    private fun emitWorkspaceFields(mb: ModelBuilder, subject: IRI, fs: FactSheet, opts: ConversionOptions): Int {
        // These are vocabulary the publisher never defined, so emitting them needs a namespace the
        // user owns.
        val ns = opts.nsVocab ?: return fs.fields.size
        // Each field name becomes the local name unchanged, and each value a plain string literal.
        for ((name, value) in fs.fields) {
            mb.add(subject, vf.createIRI(ns, name), vf.createLiteral(value))
        }
        // Zero means every field of this sheet was written. The no-namespace branch above returns
        // the sheet's field count instead.
        return 0
    }

    /**
     * Everything the workspace uses to name [fs], for matching an annotation target against: the id,
     * the display name and the name. Duplicates are collapsed so a repeated name does not read as an
     * ambiguity.
     */
    private fun aliasesOf(fs: FactSheet): List<String> =
        listOfNotNull(fs.id, fs.displayName, fs.name).distinct()

    /**
     * Maps the annotation index's assertions onto the run's graphs.
     *
     * Element assertions name their subjects by fact-sheet id or name, resolved against this run's
     * fact sheets; view and model assertions are about the model resource.
     */
    private fun emitExtensionData(
        opts: ConversionOptions,
        annotationAliases: List<Pair<IRI, List<String>>>,
        graph: IRI,
        modelIri: IRI,
        mb: ModelBuilder,
    ) {
        // Metadata may be absent. All three lists then default to empty and the method returns at
        // once.
        val elementAssertions = opts.metadata?.assertions.orEmpty()
        val viewAssertions = opts.metadata?.viewAssertions.orEmpty()
        val modelAssertions = opts.metadata?.modelAssertions.orEmpty()
        // Nothing is logged when the index carries no assertions.
        if (elementAssertions.isEmpty() && viewAssertions.isEmpty() && modelAssertions.isEmpty()) return

        // Warnings go to the log and to the report() callback, prefixed like the emitter's own.
        val warn: (String) -> Unit = { message ->
            val line = "${opts.inputFile.name}: $message"
            log.warn(line)
            report(line)
        }
        // The prefixes come from the index itself, and warnings go through the same prefixed
        // log-and-report path as the rest of the run.
        val emitter = ExtensionAssertionEmitter(opts.metadata?.prefixes.orEmpty(), opts.nsGlobalId, warn, vf)
        var triples = 0
        if (elementAssertions.isNotEmpty()) {
            // Built only when element assertions exist, from the aliases of every fact sheet in
            // this run.
            val subjects = AnnotationSubjects.of(annotationAliases)
            // A name matching more than one sheet is warned about through the callback and, per
            // the message, not attached.
            triples += emitter.emit(
                assertions = elementAssertions,
                graph = graph,
                resolve = { subject ->
                    subjects.resolve(subject) { ambiguous, matches ->
                        warn(
                            "'$ambiguous' matches ${matches.size} fact sheets " +
                                "(${matches.joinToString { it.localName }}), so the annotation was not " +
                                "attached. Use the fact sheet id, which is unique."
                        )
                    }
                },
                mb = mb,
            )
        }
        // Both are about the model resource.
        triples += emitter.emitAbout(viewAssertions + modelAssertions, graph, modelIri, mb)
        // The triple count covers all three kinds, and so does the assertion total.
        log.info("{}: mapped {} extension triple(s) from {} index assertion(s)",
            opts.inputFile.name, triples, elementAssertions.size + viewAssertions.size + modelAssertions.size)
    }

    /**
     * The element IRI for [factSheetId] as named by [relation]. A missing fact sheet shouldn't happen
     * in a well-formed export — but if it does, the IRI is minted from the id directly and the report
     * is notified once per missing id.
     */
    private fun resolve(
        factSheetId: String,
        relation: Relation,
        elementIriById: Map<String, IRI>,
        mint: IriMinting,
        alreadyWarned: MutableSet<String>,
        opts: ConversionOptions,
    ): IRI {
        // The fast path. The fallback below is reached only for ids the fact-sheet loop never saw.
        elementIriById[factSheetId]?.let { return it }
        // `add` returns false for an id already warned about, so each missing id produces one
        // message across all relations.
        if (alreadyWarned.add(factSheetId)) {
            // The type hint is shown only when the missing id is the target and the relation knows
            // the target's type.
            val side = if (factSheetId == relation.targetId && relation.targetType != null) {
                " (a ${relation.targetType})"
            } else ""
            // Names the relation by its first declared type, so it assumes every relation has at
            // least one.
            val message =
                "${opts.inputFile.name}: '${relation.declaredTypes.first()}' names fact sheet " +
                    "$factSheetId$side, which this export does not contain. The relationship points " +
                    "at element/$factSheetId, a node nothing in model '${opts.modelId}' describes. " +
                    "Add the type to the pull if it should be in scope."
            log.warn(message)
            report(message)
        }
        // The same IRI the fact-sheet loop would have minted, so it joins up if the sheet is
        // exported later.
        return mint.elementIri(factSheetId)
    }

    /**
     * Looks a relation up in one of the type tables: the first declared type that maps wins, and the
     * canonical type is tried last.
     */
    private fun relationMapping(relation: Relation, lookup: (String) -> String?): String? {
        // The first declared type with a mapping wins. The canonical type is consulted only when
        // none of them maps.
        relation.declaredTypes.firstNotNullOfOrNull(lookup)?.let { return it }
        // Returns null when nothing maps, which callers read as "fall back to the published term".
        return lookup(relation.canonicalType)
    }

    /**
     * Flags a hierarchy edge whose endpoints are of different fact-sheet types.
     *
     * This is an observation and **not** a correction — the edge is emitted as declared.
     */
    private fun checkHierarchyTypes(
        relation: Relation,
        typeById: Map<String, String>,
        alreadyWarned: MutableSet<String>,
        opts: ConversionOptions,
    ) {
        // Silent when either end is missing from the export. `resolve` reports that case
        // separately.
        val parentType = typeById[relation.sourceId] ?: return
        val childType = typeById[relation.targetId] ?: return
        if (parentType == childType) return

        // Once per pair of types, not per edge.
        val typePair = "$parentType->$childType"
        // Later edges with the same type pair return here without a second warning.
        if (!alreadyWarned.add(typePair)) return

        val message =
            "${opts.inputFile.name}: a '${relation.declaredTypes.first()}' edge runs from a " +
                "$parentType to a $childType. A LeanIX hierarchy does not cross fact sheet types, so " +
                "this is either a relation that is not really a hierarchy — check the --type-mapping " +
                "entry for it — or an export that lost a type. Emitted as declared."
        log.warn(message)
        report(message)
    }

    /** Reports [message] the first time [key] is seen — and logs it, so it lands somewhere durable too. */
    private fun reportOnce(seen: MutableSet<String>, key: String, message: () -> String) {
        // The lambda runs only on first sight, so repeated keys never pay to build the message.
        if (seen.add(key)) {
            val text = message()
            log.warn(text)
            report(text)
        }
    }

    /** An `xsd:dateTime` literal when the text has the expected form, a plain literal otherwise. */
    private fun dateTime(iso: String): Literal =
        if (ISO_DATE_TIME.matches(iso)) vf.createLiteral(iso, XSD.DATETIME) else vf.createLiteral(iso)

    // Used for relation active dates and lifecycle starts. A string that does not match stays a
    // plain literal rather than a malformed xsd:date.
    private fun date(iso: String): Literal =
        if (ISO_DATE.matches(iso)) vf.createLiteral(iso, XSD.DATE) else vf.createLiteral(iso)

    // `LMM_NS` is public, while the local-name pattern is used only by `isMintableLocalName`.
    companion object {
        /** The LeanIX meta-model namespace the published LeanIX terms live in. */
        const val LMM_NS = "https://meta.linked.archi/leanix/onto#"

        /** A name that can be appended to a namespace as a local name without escaping. */
        private val MINTABLE_LOCAL_NAME = Regex("^[A-Za-z_][A-Za-z0-9_-]*$")
    }
}
