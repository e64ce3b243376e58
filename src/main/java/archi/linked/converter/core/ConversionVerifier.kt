/*
 * Checks converter output against what the converter promises.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.Resource
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.RDF

/** The converter's own contract on its output, read in the namespace the model binds to `arch:`. */
object ConversionVerifier {
    /** How many offenders a warning names. */
    private const val EXAMPLES = 3

    /** Warns about each rule of the contract [model] breaks; [name] identifies the run. It changes nothing. */
    fun reportOwnContract(model: Model, name: String, warn: (String) -> Unit) {
        val ns = model.getNamespace("arch").map { it.name }.orElse(null) ?: return
        val vf = SimpleValueFactory.getInstance()
        val term = { local: String -> vf.createIRI(ns, local) }
        fun objects(subject: Resource, predicate: IRI) = model.filter(subject, predicate, null).objects()
        fun report(offenders: List<Resource>, rule: String) {
            if (offenders.isEmpty()) return
            warn("$name: ${offenders.size} resource(s) $rule, e.g. ${offenders.take(EXAMPLES).joinToString(", ") { "<$it>" }}")
        }

        val relationships = model.filter(null, RDF.TYPE, term("QualifiedRelationship")).subjects()
        report(
            relationships.filter { objects(it, term("source")).size != 1 || objects(it, term("target")).size != 1 },
            "typed arch:QualifiedRelationship lack exactly one arch:source and one arch:target",
        )
        val models = model.filter(null, RDF.TYPE, term("Model")).subjects()
        val concepts = model.filter(null, RDF.TYPE, term("ModelConcept")).subjects()
        report(
            concepts.filter { concept -> objects(concept, term("inModel")).none { it in models } },
            "typed arch:ModelConcept are not arch:inModel a model",
        )
    }
}
