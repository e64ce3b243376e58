/*
 * The Linked.Archi core and core-vis terms the emitters write.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.ValueFactory
import org.eclipse.rdf4j.model.vocabulary.DCTERMS

/** Core vocabulary under [nsCore] and [nsCoreVis]. */
class LinkedArchiVocab(private val vf: ValueFactory, private val nsCore: String, private val nsCoreVis: String) {
    private fun core(local: String): IRI = vf.createIRI(nsCore, local)
    private fun vis(local: String): IRI = vf.createIRI(nsCoreVis, local)

    val model: IRI = core("Model")
    val modelConformsToMetamodel: IRI = core("modelConformsToMetamodel")
    val element: IRI = core("Element")
    val modelConcept: IRI = core("ModelConcept")
    val inModel: IRI = core("inModel")
    val qualifiedRelationship: IRI = core("QualifiedRelationship")
    val source: IRI = core("source")
    val target: IRI = core("target")
    val hasQualifiedRelationship: IRI = core("hasQualifiedRelationship")
    val conceptOwner: IRI = core("conceptOwner")
    val stakeholder: IRI = core("Stakeholder")
    val view: IRI = core("View")
    val viewConformsToViewpoint: IRI = core("viewConformsToViewpoint")
    val inView: IRI = core("inView")

    /** A folder of the model, and what it holds. */
    val folder: IRI = core("Folder")
    val hasMember: IRI = core("hasMember")

    /** The state of the architecture a model describes, and of the model itself. */
    val architectureState: IRI = core("architectureState")
    val modelArchitectureState: IRI = core("modelArchitectureState")

    val diagram: IRI = vis("Diagram")
    val archNode: IRI = vis("Node")
    val archVisView: IRI = vis("view")
    val archElement: IRI = vis("element")

    val schemaName: IRI = vf.createIRI(SCHEMA_NS, "name")
    val schemaKeywords: IRI = vf.createIRI(SCHEMA_NS, "keywords")
    val dctIsPartOf: IRI = DCTERMS.IS_PART_OF
    val admsStatusPredicate: IRI = vf.createIRI(ADMS_NS, "status")
    val schemaSoftwareVersion: IRI = vf.createIRI(SCHEMA_NS, "softwareVersion")
    val schemaSha256: IRI = vf.createIRI(SCHEMA_NS, "sha256")

    /** The ADMS status individual of [state], under [nsCore]: `draft` is `Draft`, `in-review` `InReview`. */
    fun admsStatus(state: LifecycleState): IRI =
        core(state.token.split('-').joinToString("") { part -> part.replaceFirstChar { it.uppercaseChar() } })

    companion object {
        const val SCHEMA_NS = "https://schema.org/"
        const val ADMS_NS = "http://www.w3.org/ns/adms#"
        const val PROV_NS = "http://www.w3.org/ns/prov#"
    }
}
