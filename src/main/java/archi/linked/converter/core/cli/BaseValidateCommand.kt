/*
 * The shared `validate` subcommand: validates converter output against the published SHACL shapes.
 * A converter supplies its id, its default shape and ontology assets and its shape tokens.
 */
package archi.linked.converter.core.cli

import archi.linked.converter.core.RdfIo
import archi.linked.converter.core.validation.PublishedAssets
import org.eclipse.rdf4j.common.exception.ValidationException
import org.eclipse.rdf4j.model.BNode
import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.Namespace
import org.eclipse.rdf4j.model.Resource
import org.eclipse.rdf4j.model.Value
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.RDF4J
import org.eclipse.rdf4j.model.vocabulary.SHACL
import org.eclipse.rdf4j.repository.RepositoryException
import org.eclipse.rdf4j.repository.sail.SailRepository
import org.eclipse.rdf4j.sail.memory.MemoryStore
import org.eclipse.rdf4j.sail.shacl.ShaclSail
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters
import java.io.File
import java.util.concurrent.Callable

/** Base of each converter's `validate` command. */
abstract class BaseValidateCommand : Callable<Int> {
    @Parameters(description = ["RDF file(s) to validate; the format follows the extension."], arity = "1..*")
    lateinit var inputs: List<File>

    @Option(names = ["--shapes"], split = ",", defaultValue = "all",
        description = ["Shapes to validate against: all, a bundled shapes asset by name, or a shape alias; comma-separated (default: \${DEFAULT-VALUE})."])
    var shapeTokens: List<String> = listOf("all")

    /** The converter whose output is validated. */
    abstract val converterId: String

    /** The shapes validated against by default. */
    abstract fun defaultShapeAssets(): List<PublishedAssets.Asset>

    /** The ontologies loaded beside the data. */
    abstract fun defaultOntologyAssets(): List<PublishedAssets.Asset>

    /** The `--shapes` tokens with the converter's own aliases expanded. */
    abstract fun expandShapeAliases(tokens: List<String>): List<String>

    /** Alias token → the IRIs of the shapes it selects. */
    abstract fun shapeAliases(): Map<String, List<String>>

    /** Prints each file's results and verdict; 0 when every file conforms, 1 otherwise. */
    override fun call(): Int {
        val shapes = selectShapes()
        val ontologies = defaultOntologyAssets().map { it.load() }
        var conforms = true
        for (file in inputs) {
            if (!file.isFile) throw IllegalArgumentException("Input not found: ${file.absolutePath}")
            val data = RdfIo.read(file)
            val report = validate(data, ontologies, shapes)
            val namespaces = data.namespaces + shapes.namespaces
            val results = report.filter(null, SHACL.RESULT, null).objects().map { result ->
                val value = { property: IRI -> report.filter(result as Resource, property, null).objects().firstOrNull() }
                val source = value(SHACL.SOURCE_SHAPE)
                // A property shape is a blank node: the named shape holding it is the one to show.
                val shape = shapes.filter(null, SHACL.PROPERTY, source).subjects().firstOrNull() ?: source
                val message = value(SHACL.RESULT_MESSAGE)?.stringValue()
                    ?: (value(SHACL.SOURCE_CONSTRAINT_COMPONENT) as? IRI)?.localName
                "  ${show(value(SHACL.FOCUS_NODE), namespaces)} ${show(value(SHACL.RESULT_PATH), namespaces)}: " +
                    "$message [${show(shape, namespaces)}]"
            }.sorted()
            results.forEach(::println)
            val verdict = when (results.size) { 0 -> "conforms"; 1 -> "does not conform (1 result)"; else -> "does not conform (${results.size} results)" }
            println("${file.path}: $verdict")
            conforms = conforms && results.isEmpty()
        }
        return if (conforms) 0 else 1
    }

    /** The shapes the `--shapes` tokens select: a whole asset by its name, single shapes by alias. */
    private fun selectShapes(): Model {
        val assets = defaultShapeAssets().associate { it.name to it.load() }
        val aliases = shapeAliases()
        val selected = LinkedHashModel()
        for (token in expandShapeAliases(shapeTokens)) {
            val asset = assets[token]
            val aliased = aliases[token]
            when {
                asset != null -> selected.addAll(asset)
                aliased != null -> for (iri in aliased) assets.values.forEach { copyShape(it, vf.createIRI(iri), selected) }
                else -> throw IllegalArgumentException(
                    "Unknown --shapes token '$token'. Accepted: ${(listOf("all") + assets.keys + aliases.keys).joinToString(", ")}",
                )
            }
        }
        assets.values.forEach { it.namespaces.forEach(selected::setNamespace) }
        return selected
    }

    /** Copies [shape] from [from] into [into], with the blank nodes (property shapes, lists) it holds. */
    private fun copyShape(from: Model, shape: Resource, into: Model) {
        for (st in from.filter(shape, null, null)) {
            into.add(st)
            (st.`object` as? BNode)?.let { copyShape(from, it, into) }
        }
    }

    /**
     * The SHACL report of [data], with [ontologies] beside it so that a target class reaches its
     * subclasses; empty when the data conforms.
     */
    private fun validate(data: Model, ontologies: List<Model>, shapes: Model): Model {
        val repository = SailRepository(ShaclSail(MemoryStore()))
        try {
            repository.connection.use { conn ->
                conn.begin()
                conn.add(shapes, RDF4J.SHACL_SHAPE_GRAPH)
                conn.commit()
                conn.begin()
                conn.add(data)
                ontologies.forEach { conn.add(it) }
                try {
                    conn.commit()
                } catch (e: RepositoryException) {
                    conn.rollback()
                    return (e.cause as? ValidationException)?.validationReportAsModel() ?: throw e
                }
            }
            return LinkedHashModel()
        } finally {
            repository.shutDown()
        }
    }

    /** [value] as a prefixed name where one of [namespaces] fits, else in angle brackets. */
    private fun show(value: Value?, namespaces: Set<Namespace>): String {
        if (value !is IRI) return value?.stringValue() ?: "-"
        val ns = namespaces.firstOrNull { it.name == value.namespace }
        return if (ns != null) "${ns.prefix}:${value.localName}" else "<$value>"
    }

    private companion object {
        val vf: SimpleValueFactory = SimpleValueFactory.getInstance()
    }
}
