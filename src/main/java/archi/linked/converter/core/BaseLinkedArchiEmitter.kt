/*
 * The shared base of the converters' emitters: the value factory, the model's identity, its
 * folders, labels, the diagram checks, the architecture state and the provenance.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Literal
import org.eclipse.rdf4j.model.ValueFactory
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.util.ModelBuilder
import org.eclipse.rdf4j.model.vocabulary.DCTERMS
import org.eclipse.rdf4j.model.vocabulary.PROV
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.model.vocabulary.SKOS
import org.eclipse.rdf4j.model.vocabulary.XSD
import java.io.File

/** Base of an emitter for the converter [converterId]. */
abstract class BaseLinkedArchiEmitter(converterId: String) {

    protected val vf: ValueFactory = SimpleValueFactory.getInstance()

    /** The slug IRIs are minted under. */
    protected val notationSlug: String = converterId

    /** The three folders every model has. */
    data class StandardFolders(val elements: IRI, val relationships: IRI, val views: IRI)

    /** The id of the model being emitted, set by [resetState]. */
    private var modelId: String = ""

    /** Clears what the base keeps per model, before [modelId] is emitted. */
    protected fun resetState(modelId: String) {
        this.modelId = modelId
    }

    /** Binds `arch:`, `archvis:` and the standard prefixes the emitted terms use. */
    protected fun registerNamespaces(mb: ModelBuilder, options: ConversionOptions) {
        mb.setNamespace("arch", options.nsCore)
        mb.setNamespace("archvis", options.nsCoreVis)
        mb.setNamespace(SKOS.NS)
        mb.setNamespace(DCTERMS.NS)
        mb.setNamespace("schema", LinkedArchiVocab.SCHEMA_NS)
        mb.setNamespace("prov", LinkedArchiVocab.PROV_NS)
        mb.setNamespace("adms", LinkedArchiVocab.ADMS_NS)
        mb.setNamespace(XSD.NS)
    }

    /** The model's id in the model graph, and in the provenance graph the named graphs that make up the model. */
    protected fun emitModelIdentity(mb: ModelBuilder, mint: IriMinting, gModel: IRI, gProv: IRI) {
        mb.namedGraph(gModel).subject(mint.modelIri()).add(DCTERMS.IDENTIFIER, vf.createLiteral(modelId))
        mb.namedGraph(gProv).subject(mint.modelIri())
        for (graph in listOf(mint.semanticGraphIri(), gModel, mint.viewsGraphIri(), gProv)) mb.add(DCTERMS.HAS_PART, graph)
    }

    /** The elements, relationships and views folders, labelled and in the model, in the model graph. */
    protected fun emitStandardFolders(
        mb: ModelBuilder, gModel: IRI, vocab: LinkedArchiVocab, mint: IriMinting, modelId: String,
    ): StandardFolders {
        val folder = { name: String, label: String ->
            PartIri.part(mint.modelIri(), "folder", name).also {
                mb.namedGraph(gModel).subject(it)
                    .add(RDF.TYPE, vocab.folder)
                    .add(SKOS.PREF_LABEL, labelLiteral(label, "en"))
                    .add(vocab.inModel, mint.modelIri())
            }
        }
        return StandardFolders(folder("elements", "Elements"), folder("relationships", "Relationships"), folder("views", "Views"))
    }

    /** Files [member] under [folder], in the model graph. */
    protected fun emitFolderMember(mb: ModelBuilder, gModel: IRI, vocab: LinkedArchiVocab, folder: IRI, member: IRI) {
        mb.namedGraph(gModel).add(folder, vocab.hasMember, member)
    }

    /** [text] tagged [lang], or a plain literal when the tag is blank. */
    protected fun labelLiteral(text: String, lang: String): Literal =
        if (lang.isBlank()) vf.createLiteral(text) else vf.createLiteral(text, lang)

    /**
     * Fails when one node IRI of [diagramId] would be minted twice, within the diagram or across
     * the export [shapes] holds, naming the diagram and the [kind] and id that drew it.
     */
    protected fun requireDrawnOnce(
        diagramId: String, kind: String, ids: Collection<String>, shapes: ShapeRegistry, iriOf: (String) -> IRI,
    ) {
        for (id in ids) {
            val node = iriOf(id)
            val earlier = shapes.draw(node, diagramId, id) ?: continue
            throw IllegalStateException(
                "Diagram $diagramId of model '$modelId' draws $kind $id as <$node>, which diagram " +
                    "${earlier.first} already drew for $kind ${earlier.second}: one node IRI cannot stand for two nodes.",
            )
        }
    }

    /** Each given state as a statement on [modelIri], in the semantic graph. */
    protected fun emitArchitectureState(
        mb: ModelBuilder, gSemantic: IRI, vocab: LinkedArchiVocab, modelIri: IRI,
        architectureState: String?, modelArchitectureState: String?,
    ) {
        architectureState?.let { mb.namedGraph(gSemantic).add(modelIri, vocab.architectureState, vf.createLiteral(it)) }
        modelArchitectureState?.let { mb.namedGraph(gSemantic).add(modelIri, vocab.modelArchitectureState, vf.createLiteral(it)) }
    }

    /**
     * In [gProv]: the export [src] the model was derived from, with its digest; the entry's status;
     * the model it is a revision of; and the run, with its converter and the index it read, as
     * what generated the model and its graphs. Nothing in it depends on the time of the run.
     */
    protected fun emitProvenance(
        mb: ModelBuilder, gProv: IRI, baseIri: String, modelIri: IRI, vocab: LinkedArchiVocab, src: File,
        metadata: ModelMetadata?, prevModelIri: IRI?, runProvenance: ConversionProvenance.Run?,
        gSemantic: List<IRI>, gModel: List<IRI>,
    ) {
        mb.namedGraph(gProv)
        val entity = { iri: IRI, file: ConversionProvenance.Used ->
            mb.subject(iri).add(RDF.TYPE, PROV.ENTITY).add(DCTERMS.TITLE, file.name).add(vocab.schemaSha256, file.sha256)
        }
        val source = PartIri.part(modelIri, "source", src.name)
        entity(source, ConversionProvenance.Used.of(src))
        mb.add(modelIri, PROV.WAS_DERIVED_FROM, source)
        metadata?.status?.let { mb.add(modelIri, vocab.admsStatusPredicate, vocab.admsStatus(it)) }
        prevModelIri?.let { mb.add(modelIri, PROV.WAS_REVISION_OF, it) }
        val run = runProvenance ?: return
        val runIri = vf.createIRI(UriUtil.ensureNamespaceTerminator(baseIri) + "run/" + run.id)
        val agent = PartIri.part(runIri, "agent", run.converterName)
        mb.subject(agent).add(RDF.TYPE, PROV.SOFTWARE_AGENT)
            .add(vocab.schemaName, run.converterName).add(vocab.schemaSoftwareVersion, run.converterVersion)
        mb.subject(runIri).add(RDF.TYPE, PROV.ACTIVITY).add(PROV.WAS_ASSOCIATED_WITH, agent).add(PROV.USED, source)
        run.index?.let {
            val index = PartIri.part(runIri, "index", it.name)
            mb.add(runIri, PROV.USED, index)
            entity(index, it)
        }
        for (generated in listOf(modelIri) + gSemantic + gModel) mb.add(generated, PROV.WAS_GENERATED_BY, runIri)
    }

    companion object {
        /** `2024-01-31`. */
        val ISO_DATE = Regex("""\d{4}-\d{2}-\d{2}""")

        /** `2024-01-31T10:00:00Z`, with an offset or a fraction too. */
        val ISO_DATE_TIME = Regex("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}(\.\d+)?(Z|[+-]\d{2}:\d{2})?""")
    }
}
