package archi.linked.converter.leanix

import archi.linked.converter.core.ConversionProvenance
import archi.linked.converter.core.ModelMetadata
import archi.linked.converter.core.TypeMapping
import java.io.File

/** All options controlling a LeanIX → RDF conversion run. */
data class ConversionOptions(
    val inputFile: File,
    val baseIri: String,
    val modelId: String,
    val nsCore: String = "https://meta.linked.archi/core#",
    val nsCoreVis: String = "https://meta.linked.archi/core-vis#",
    val typeMapping: TypeMapping = TypeMapping.EMPTY,
    val metaModel: LeanIxMetaModel = LeanIxMetaModel.DEFAULT,
    /** Emit SKOS labels. */
    val emitSkosLabels: Boolean = true,
    val labelLanguage: String = "en",
    /** Emit identifiers on the generated resources. */
    val emitIdentifiers: Boolean = true,
    /** Also emit direct relationship triples. */
    val emitDirectRelTriples: Boolean = true,
    /** Optional vocabulary namespace. */
    val nsVocab: String? = null,
    /** Optional fact-sheet URL base. */
    val factSheetUrlBase: String? = null,
    val metadata: ModelMetadata? = null,
    /** Emit LeanIX extension data. */
    val emitExtensionData: Boolean = false,
    /** Optional base IRI for global identifiers. */
    val nsGlobalId: String? = null,
    val emitStakeholders: Boolean = false,
    /** Exported diagrams, if any. */
    val diagrams: LeanIxDiagrams? = null,
    /** Viewpoint and diagram index. */
    val diagramIndex: DiagramIndex = DiagramIndex.EMPTY,
    /** Namespace for viewpoints. */
    val nsViewpoints: String = "https://meta.linked.archi/leanix/viewpoints#",
    /** Optional shared conversion-run provenance. */
    val runProvenance: ConversionProvenance.Run? = null,
)
