/*
 * Resolves the subject names of index annotations to the fact sheets they name.
 */
package archi.linked.converter.core.extension

import org.eclipse.rdf4j.model.IRI

/** The resources an annotation can name, each with every name it is known by. */
class AnnotationSubjects private constructor(private val aliases: List<Pair<IRI, List<String>>>) {

    /**
     * The IRI one of whose names equals [name], or null when none does; when several resources
     * share it, [onAmbiguous] is told the name and all of them, and the result is null too.
     */
    fun resolve(name: String, onAmbiguous: (String, List<IRI>) -> Unit): IRI? {
        val matches = aliases.filter { (_, names) -> name in names }.map { it.first }.distinct()
        if (matches.size > 1) onAmbiguous(name, matches)
        return matches.singleOrNull()
    }

    companion object {
        fun of(aliases: List<Pair<IRI, List<String>>>): AnnotationSubjects = AnnotationSubjects(aliases)
    }
}
