/*
 * Resolves the subject names of index annotations to the fact sheets they name.
 */
package archi.linked.converter.core.extension

import org.eclipse.rdf4j.model.IRI

/** The resources an annotation can name, each with every name it is known by. */
class AnnotationSubjects private constructor(private val aliases: List<Pair<IRI, List<String>>>) {

    /** The IRI named by [name], or null; [onAmbiguous] is told when several share it. */
    fun resolve(name: String, onAmbiguous: (String, List<IRI>) -> Unit): IRI? = TODO("issue 8")

    companion object {
        fun of(aliases: List<Pair<IRI, List<String>>>): AnnotationSubjects = AnnotationSubjects(aliases)
    }
}
