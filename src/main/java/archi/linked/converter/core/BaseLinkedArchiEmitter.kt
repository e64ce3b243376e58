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
import java.io.File

/** Base of an emitter for the converter [converterId]. */
abstract class BaseLinkedArchiEmitter(converterId: String) {

    protected val vf: ValueFactory = SimpleValueFactory.getInstance()

    /** The slug IRIs are minted under. */
    protected val notationSlug: String = converterId

    /** The three folders every model has. */
    data class StandardFolders(val elements: IRI, val relationships: IRI, val views: IRI)

    /** Clears what the base keeps per model, before [modelId] is emitted. */
    protected fun resetState(modelId: String): Unit = TODO("issue 5")

    protected fun registerNamespaces(mb: ModelBuilder, options: ConversionOptions): Unit = TODO("issue 5")

    protected fun emitModelIdentity(mb: ModelBuilder, mint: IriMinting, gModel: IRI, gProv: IRI): Unit = TODO("issue 5")

    protected fun emitStandardFolders(
        mb: ModelBuilder, gModel: IRI, vocab: LinkedArchiVocab, mint: IriMinting, modelId: String,
    ): StandardFolders = TODO("issue 5")

    protected fun emitFolderMember(mb: ModelBuilder, gModel: IRI, vocab: LinkedArchiVocab, folder: IRI, member: IRI): Unit =
        TODO("issue 5")

    protected fun labelLiteral(text: String, lang: String): Literal = TODO("issue 5")

    /** Fails when one node IRI of [diagramId] would be minted twice. */
    protected fun requireDrawnOnce(
        diagramId: String, kind: String, ids: Collection<String>, shapes: ShapeRegistry, iriOf: (String) -> IRI,
    ): Unit = TODO("issue 5")

    protected fun emitArchitectureState(
        mb: ModelBuilder, gSemantic: IRI, vocab: LinkedArchiVocab, modelIri: IRI,
        architectureState: String?, modelArchitectureState: String?,
    ): Unit = TODO("issue 7")

    protected fun emitProvenance(
        mb: ModelBuilder, gProv: IRI, baseIri: String, modelIri: IRI, vocab: LinkedArchiVocab, src: File,
        metadata: ModelMetadata?, prevModelIri: IRI?, runProvenance: ConversionProvenance.Run?,
        gSemantic: List<IRI>, gModel: List<IRI>,
    ): Unit = TODO("issue 7")

    companion object {
        /** `2024-01-31`. */
        val ISO_DATE = Regex("""\d{4}-\d{2}-\d{2}""")

        /** `2024-01-31T10:00:00Z`, with an offset or a fraction too. */
        val ISO_DATE_TIME = Regex("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}(\.\d+)?(Z|[+-]\d{2}:\d{2})?""")
    }
}
