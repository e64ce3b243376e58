/*
 * The Linked.Archi core and core-vis terms the emitters write.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.ValueFactory

/** Core vocabulary under [nsCore] and [nsCoreVis]. */
class LinkedArchiVocab(private val vf: ValueFactory, private val nsCore: String, private val nsCoreVis: String) {
    val model: IRI get() = TODO("issue 5")
    val modelConformsToMetamodel: IRI get() = TODO("issue 5")
    val element: IRI get() = TODO("issue 5")
    val modelConcept: IRI get() = TODO("issue 5")
    val inModel: IRI get() = TODO("issue 5")
    val qualifiedRelationship: IRI get() = TODO("issue 5")
    val source: IRI get() = TODO("issue 5")
    val target: IRI get() = TODO("issue 5")
    val hasQualifiedRelationship: IRI get() = TODO("issue 5")
    val conceptOwner: IRI get() = TODO("issue 5")
    val stakeholder: IRI get() = TODO("issue 5")
    val view: IRI get() = TODO("issue 5")
    val viewConformsToViewpoint: IRI get() = TODO("issue 5")
    val inView: IRI get() = TODO("issue 5")
    val diagram: IRI get() = TODO("issue 5")
    val archNode: IRI get() = TODO("issue 5")
    val archVisView: IRI get() = TODO("issue 5")
    val archElement: IRI get() = TODO("issue 5")
    val schemaName: IRI get() = TODO("issue 5")
    val schemaKeywords: IRI get() = TODO("issue 5")
    val dctIsPartOf: IRI get() = TODO("issue 5")
    val admsStatusPredicate: IRI get() = TODO("issue 5")

    /** The ADMS status individual of [state]. */
    fun admsStatus(state: LifecycleState): IRI = TODO("issue 5")
}
