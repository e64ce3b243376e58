/*
 * Tests for output specs: how an `-o` entry is read, and what RdfIo writes for each format and
 * profile. One small model is spread over a semantic graph, a views graph and a model graph. It is
 * written once to every spec, and the number of triples written and read back is compared per
 * file. Bad entries, bad formats and bad profiles must be rejected with an error that names them.
 */
package archi.linked.converter.core

import archi.linked.converter.core.OutputSpec.Profile
import java.io.File
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.rio.RDFFormat
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Output specs: how an `-o` entry is read, and what each format and profile writes. */
class OutputSpecTest {

    private val vf = SimpleValueFactory.getInstance()

    @Test
    fun `one model is written to every spec in its format, filtered by its profile`(@TempDir dir: File) {
        val mint = IriMinting(vf, "https://example.org/la/", "leanix", "m")
        val vocab = LinkedArchiVocab(vf, "https://meta.linked.archi/core#", "https://meta.linked.archi/core-vis#")
        val (semantic, views, modelGraph) = listOf(mint.semanticGraphIri(), mint.viewsGraphIri(), mint.modelGraphIri())
        val (element, view, node) = listOf(mint.elementIri("a"), mint.viewIri("d"), mint.nodeIri(mint.viewIri("d"), "a"))
        // There are eight statements in all. One element type triple is repeated in a second
        // graph, and one object is a triple term.
        val model = LinkedHashModel().apply {
            setNamespace("arch", "https://meta.linked.archi/core#")
            setNamespace("archvis", "https://meta.linked.archi/core-vis#")
            add(element, RDF.TYPE, vocab.element, semantic)
            add(element, RDF.TYPE, vocab.element, modelGraph) // the same triple in a second graph
            add(element, vf.createIRI("urn:x:reifies"), vf.createTriple(element, vocab.inView, view), semantic)
            add(view, RDF.TYPE, vocab.view, semantic)
            add(element, vocab.inView, view, semantic)
            add(node, RDF.TYPE, vocab.archNode, views)
            add(node, vocab.archElement, element, views)
            add(node, vf.createIRI("https://meta.linked.archi/core-vis#x"), vf.createLiteral(10), views)
        }
        // An entry reads file[:FORMAT[:profile]]. An empty format, as in g.trig::no-geometry,
        // falls back to the extension.
        val entries = listOf("m.trig", "m.ttl", "m.nq:NQUADS:no-views", "g.trig::no-geometry", "a.ttl:TURTLE:no-diagrams", "m.jsonld", "m.rdf", "m.nt")
        // Every path lies in a subdirectory that does not exist yet, so the files can only be read
        // back if writing creates it.
        val specs = OutputSpec.fromOptions(entries.map { "$dir/sub/$it" }, null) {}
        val counts = mutableMapOf<String, Int>()
        RdfIo.writeAll(model, specs) { spec, triples -> counts[spec.file.name + spec.profile.id] = triples }

        // Formats that keep graph names (TriG, JSON-LD) write all 8. Turtle, RDF/XML and N-Triples
        // merge the duplicated type triple, giving 7. no-views drops the 3 views-graph statements,
        // giving 5.
        assertEquals(
            mapOf("m.trigfull" to 8, "m.ttlfull" to 7, "m.nqno-views" to 5, "g.trigno-geometry" to 7, "a.ttlno-diagrams" to 2,
                "m.jsonldfull" to 8, "m.rdffull" to 7, "m.ntfull" to 7),
            counts,
        )
        for (spec in specs) {
            val back = RdfIo.read(spec.file)
            assertEquals(counts[spec.file.name + spec.profile.id], back.size, spec.file.name)
            // The triple term reads back as one, from every format.
            assertTrue(back.objects().any { it.isTriple }, spec.file.name)
        }
        // Turtle must write the triple term in its << >> form.
        assertTrue("<<" in File(dir, "sub/m.ttl").readText())
    }

    @Test
    fun `the format comes from the entry, else --format, else the extension, and bad entries are errors`() {
        val warnings = mutableListOf<String>()
        // A format given in the entry overrides the extension and is matched regardless of case,
        // so c.trig:turtle is written as Turtle.
        val specs = OutputSpec.fromOptions(listOf("a.ttl", "b.out:nquads", "c.trig:turtle:no-views"), null) { warnings += it }
        assertEquals(listOf(RDFFormat.TURTLE, RDFFormat.NQUADS, RDFFormat.TURTLE), specs.map { it.format })
        assertEquals(listOf(Profile.FULL, Profile.FULL, Profile.NO_VIEWS), specs.map { it.profile })
        assertEquals(2, warnings.size)
        assertTrue("TURTLE holds no named graphs" in warnings.first(), warnings.first())
        // --format is also read regardless of case, and it overrides the .ttl extension when the
        // entry names no format.
        assertEquals(RDFFormat.JSONLD, OutputSpec.fromOptions(listOf("a.ttl"), "JsonLd") {}.single().format)

        // The cases are an unknown extension, an unknown profile, a format name that is not
        // accepted, and an unknown --format. Each error must name the bad entry, or --format when
        // that was the bad value.
        for ((entry, format) in listOf("out.xyz" to null, "out.trig:TRIG:no-such-profile" to null, "out.trig:XML" to null, "out.trig" to "n3")) {
            val error = assertThrows(IllegalArgumentException::class.java) { OutputSpec.fromOptions(listOf(entry), format) {} }
            assertTrue((if (format == null) entry else "--format") in error.message!!, error.message)
        }
    }
}
