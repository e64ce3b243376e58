/*
 * Writes a model to its output specs, and reads an RDF file back.
 */
package archi.linked.converter.core

import archi.linked.converter.core.OutputSpec.Profile
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.Statement
import org.eclipse.rdf4j.model.Value
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.rio.RDFFormat
import org.eclipse.rdf4j.rio.RDFParseException
import org.eclipse.rdf4j.rio.Rio
import java.io.File

/**
 * RDF output. The views graph and the view resources are recognised from the model itself: the
 * graph by the IRI [IriMinting] gives it, the views by their type in the namespace bound to `arch:`.
 */
object RdfIo {
    /** Writes [model] to each of [specs], telling [written] how many statements each got. */
    fun writeAll(model: Model, specs: List<OutputSpec>, written: (OutputSpec, Int) -> Unit) {
        for (spec in specs) {
            val content = LinkedHashModel()
            model.namespaces.forEach { content.setNamespace(it) }
            val kept = filter(model, spec.profile)
            // A format without named graphs gets each triple once, however many graphs held it.
            if (spec.format.supportsContexts()) content.addAll(kept)
            else kept.forEach { content.add(it.subject, it.predicate, it.`object`) }
            spec.file.absoluteFile.parentFile?.mkdirs()
            spec.file.outputStream().buffered().use { Rio.write(content, it, withTripleTerms(spec.format)) }
            written(spec, content.size)
        }
    }

    /** Reads [file] in the format its extension names, triple terms included. */
    fun read(file: File): Model {
        val format = Rio.getParserFormatForFileName(file.name)
            .orElseThrow { IllegalArgumentException("Not an RDF file extension: ${file.name}") }
        return try {
            file.inputStream().buffered().use { Rio.parse(it, "", withTripleTerms(format)) }
        } catch (e: RDFParseException) {
            throw IllegalArgumentException("${file.name} is not valid ${format.name}: ${e.message}")
        }
    }

    /** Turtle and TriG hold a triple term in their RDF-star form; the other formats encode it as RDF4J reads it back. */
    private fun withTripleTerms(format: RDFFormat): RDFFormat = when (format) {
        RDFFormat.TURTLE -> RDFFormat.TURTLESTAR
        RDFFormat.TRIG -> RDFFormat.TRIGSTAR
        else -> format
    }

    /** The statements of [model] that [profile] keeps. */
    private fun filter(model: Model, profile: Profile): List<Statement> {
        if (!profile.isFiltering) return model.toList()
        val vf = SimpleValueFactory.getInstance()
        val ns = { prefix: String -> model.getNamespace(prefix).map { it.name }.orElse("") }
        val vocab = LinkedArchiVocab(vf, ns("arch"), ns("archvis"))
        val inViewsGraph = { st: Statement -> st.context?.stringValue()?.endsWith(IriMinting.VIEWS_GRAPH) == true }
        val views: Set<Value> = model.filter(null, RDF.TYPE, vocab.view).subjects()
        val drawing = setOf(RDF.TYPE, vocab.archVisView, vocab.archElement)
        return model.filter { st ->
            when (profile) {
                Profile.FULL -> true
                Profile.NO_GEOMETRY -> !inViewsGraph(st) || st.predicate in drawing
                Profile.NO_VIEWS -> !inViewsGraph(st)
                Profile.NO_DIAGRAMS -> !inViewsGraph(st) && st.subject !in views && st.`object` !in views
            }
        }
    }
}
