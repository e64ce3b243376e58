/*
 * Tests for the rules the conversion rests on: minting and bounding IRI segments, resolving model
 * ids, parsing lifecycle states, loading the YAML type mapping and export index, emitting
 * extension assertions and the contract check. Each test builds its inputs directly and collects
 * warnings into a list through the callback the code under test takes. It then asserts exact IRIs,
 * counts, or the text of a thrown IllegalArgumentException. Tests that write files get their own
 * JUnit temporary directory, so the tests share nothing but the value factory.
 */
package archi.linked.converter.core

import archi.linked.converter.core.extension.AnnotationSubjects
import archi.linked.converter.core.extension.ExtensionAssertionEmitter
import java.io.File
import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.util.ModelBuilder
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The rules the conversion rests on: IRIs, model ids, lifecycle states, the type mapping, the index and its assertions. */
class ConversionRulesTest {

    private val vf = SimpleValueFactory.getInstance()

    @Test
    fun `ids an IRI cannot hold are percent-encoded, and long segments are bounded stably`() {
        // The base has no trailing slash, and the expected model IRI shows that a slash is still
        // put between the base, the notation slug and the model id.
        val mint = IriMinting(vf, "https://example.org/la", "leanix", "acme")
        assertEquals("https://example.org/la/leanix/acme", mint.modelIri().stringValue())
        // '/' becomes %2F, the space becomes %20 and 'é' becomes its two UTF-8 bytes %C3%A9, the
        // same bytes UriUtil.encodeSegment gives for this text.
        assertEquals("https://example.org/la/leanix/acme/element/app%2F1%20%C3%A9", mint.elementIri("app/1 é").stringValue())
        assertEquals("https://example.org/la/leanix/acme/view/d-1/node/x", mint.nodeIri(mint.viewIri("d-1"), "x").stringValue())

        val subject = mint.elementIri("a")
        // Parts follow the kind segment joined by '--', and the null part is dropped, so the
        // expected tag IRI holds only 'G 1' and 'core'.
        assertEquals("${subject}/tag/G%201--core", PartIri.part(subject, "tag", null, "G 1", "core").stringValue())
        assertEquals("${subject}/subscription/ana%40x.org--ACCOUNTABLE", PartIri.part(subject, "subscription", "ana@x.org", "ACCOUNTABLE").stringValue())

        assertTrue(IriSegment.fits("uses--a1--b2"))
        // This segment is 6 + 200 + 3 = 209 characters long; the other case fails to fit only
        // because of its space.
        val long = "uses--" + "a".repeat(200) + "--b"
        for (text in listOf(long, "uses--app 1--b")) {
            assertFalse(IriSegment.fits(text))
            // Bounding the same text twice gives the same result, and that result fits, so
            // re-running a conversion mints the same IRI.
            assertEquals(IriSegment.bounded(text), IriSegment.bounded(text))
            assertTrue(IriSegment.fits(IriSegment.bounded(text)), IriSegment.bounded(text))
        }
        // The two inputs differ only after the 200 'a's, so plain truncation to a common prefix
        // would make them collide.
        assertNotEquals(IriSegment.bounded(long), IriSegment.bounded(long + "c"))
    }

    @Test
    fun `a model id is given once, declared, or derived from the file name unless --require-id`() {
        val warnings = mutableListOf<String>()
        // The given id is used when the second argument is 1. With 2, the same call returns null
        // and records exactly one warning.
        assertEquals("one", ModelIdOption.resolve("one", 1, indexed = false) { warnings += it })
        assertNull(ModelIdOption.resolve("one", 2, indexed = false) { warnings += it })
        assertEquals(1, warnings.size)

        assertEquals("given", DeclaredIdentity.modelId("given", File("x.json"), requireId = true) { warnings += it })
        // With no declared id, the expected id is the file name lower-cased, with spaces as
        // hyphens and without the parentheses or the extension. The derived id also appears in the
        // last warning.
        assertEquals("my-export-2026", DeclaredIdentity.modelId(null, File("My Export (2026).json"), requireId = false) { warnings += it })
        assertTrue("my-export-2026" in warnings.last())
        // When requireId is set and no id is declared, deriving one is refused, and the error must
        // name the file.
        val required = assertThrows(IllegalArgumentException::class.java) {
            DeclaredIdentity.modelId(null, File("x.json"), requireId = true) {}
        }
        assertTrue("x.json" in required.message!!)
    }

    @Test
    fun `lifecycle states parse in any case, and an unknown one names itself, its place and the tokens`() {
        // Case and hyphenation are accepted as written. The lambda supplies the place that an
        // error message names.
        assertEquals(LifecycleState.IN_REVIEW, LifecycleState.parse("In-Review") { "here" })
        val unknown = assertThrows(IllegalArgumentException::class.java) { LifecycleState.parse("gone") { "diagram d-1" } }
        // The message must quote the bad token, name its place, and list the accepted tokens
        // starting with draft, in-review.
        assertTrue(listOf("'gone'", "diagram d-1", "draft, in-review").all { it in unknown.message!! }, unknown.message)
        // A selection holds the states not listed: excluding draft and archived leaves the three
        // states expected here. This is why selecting with an empty list keeps every entry further
        // down.
        assertEquals(setOf(LifecycleState.IN_REVIEW, LifecycleState.PUBLISH, LifecycleState.DEPRECATED),
            LifecycleState.selection(listOf("draft", "ARCHIVED")))
    }

    @Test
    fun `a named type mapping that is missing or malformed is an error naming it`(@TempDir dir: File) {
        // The path is relative, so this line expects to run with the project root as the working
        // directory.
        assertEquals("https://example.org/ea#UserGroup",
            TypeMapping.loadOrEmpty(File("examples/type-mapping.yaml")).elementClassIriOrNull("UserGroup"))
        // Each case fails a different check in loadOrEmpty. They are: no file, a YAML list instead
        // of a mapping, 'usedBy' having no scheme and so not being an absolute IRI, and an
        // unclosed flow sequence that is not valid YAML.
        val files = mapOf("missing.yaml" to null, "list.yaml" to "- a\n", "relative.yaml" to "predicates: { uses: usedBy }\n", "broken.yaml" to "elements: {a: [\n")
        for ((name, text) in files) {
            // A null text leaves the file unwritten, which is how the missing case is made.
            val file = File(dir, name).also { f -> text?.let { f.writeText(it) } }
            val error = assertThrows(IllegalArgumentException::class.java) { TypeMapping.loadOrEmpty(file) }
            assertTrue(name in error.message!!, error.message)
        }
    }

    @Test
    fun `an index selects listed exports by status, relative to the root or its folder, and names what it cannot read`(@TempDir dir: File) {
        val index = File(dir, "index.yaml").apply { writeText("models:\n  - { file: a.json, status: draft }\n  - { file: sub/b.json }\n") }
        // Draft is excluded here, so a.json is not included, yet its metadata and status can still
        // be looked up.
        val own = DiagramsIndex.select(index, null, LifecycleState.selection(listOf("draft")))
        assertFalse(own.includes(File(dir, "a.json")))
        assertEquals(LifecycleState.DRAFT, own.metadataFor(File(dir, "a.json"))?.status)
        assertTrue(own.includes(File(dir, "sub/../sub/b.json")), "an entry without status: is left out by no state")
        assertFalse(own.includes(File(dir, "c.json")))
        // A root directory overrides the index's own folder, so the entry a.json now means
        // sub/a.json.
        val rooted = DiagramsIndex.select(index, File(dir, "sub"), LifecycleState.selection(emptyList()))
        assertTrue(rooted.includes(File(dir, "sub/a.json")))
        assertFalse(rooted.includes(File(dir, "a.json")))

        // The cases are: a missing index, a top-level list, an entry without file:, a status
        // outside the known tokens, and an elements entry the index cannot read. Each error must
        // name the file.
        val files = mapOf("missing.yaml" to null, "list.yaml" to "- file: a.json\n", "nofile.yaml" to "models:\n  - { id: x }\n",
            "status.yaml" to "models:\n  - { file: a.json, status: live }\n", "elements.yaml" to "models:\n  - { file: a.json, elements: [ { \"ex:p\": v } ] }\n")
        for ((name, text) in files) {
            val file = File(dir, name).also { f -> text?.let { f.writeText(it) } }
            val error = assertThrows(IllegalArgumentException::class.java) { DiagramsIndex.select(file, null, emptySet()) }
            assertTrue(name in error.message!!, error.message)
        }
    }

    @Test
    fun `extension assertions resolve their subject, expand prefixes and leave out, warned, what they cannot`() {
        val mint = IriMinting(vf, "https://example.org/la/", "leanix", "m")
        val (a, b) = listOf(mint.elementIri("a"), mint.elementIri("b"))
        // 'Shared' is a name of both elements, so resolving it is ambiguous, while 'a' names only
        // one element.
        val subjects = AnnotationSubjects.of(listOf(a to listOf("a", "Shared"), b to listOf("b", "Shared")))
        val ambiguous = mutableListOf<IRI>()
        assertEquals(a, subjects.resolve("a") { _, matches -> ambiguous += matches })
        assertNull(subjects.resolve("Shared") { _, matches -> ambiguous += matches })
        // Only the ambiguous lookup calls back, passing both matches in the order the aliases were
        // given.
        assertEquals(listOf(a, b), ambiguous)

        val ex = "https://example.org/ns#"
        // The four assertions are: a link that resolves, a predicate with an undeclared prefix, a
        // link to a bare id, and a subject that names no fact sheet.
        val about = listOf(
            ModelMetadata.Assertion("a", "ex:p", "ex:o", link = true),
            ModelMetadata.Assertion("a", "zz:p", "v", link = false),
            ModelMetadata.Assertion("a", "ex:p", "bare", link = true),
            ModelMetadata.Assertion("nobody", "ex:p", "v", link = false),
        )
        // The test runs once without and once with a global id namespace, since only the bare-id
        // link depends on it.
        for (nsGlobalId in listOf(null, "https://example.org/id/")) {
            val warnings = mutableListOf<String>()
            val mb = ModelBuilder()
            val emitter = ExtensionAssertionEmitter(mapOf("ex" to ex), nsGlobalId, { warnings += it }, vf)
            // The resolver ignores ambiguity. The emitAbout assertion has no subject and is
            // written about the model IRI.
            val written = emitter.emit(about, mint.semanticGraphIri(), { subjects.resolve(it) { _, _ -> } }, mb) +
                emitter.emitAbout(listOf(ModelMetadata.Assertion(null, "ex:q", "ex:text", link = false)), mint.semanticGraphIri(), mint.modelIri(), mb)
            val rdf = mb.build()
            assertTrue(rdf.contains(a, vf.createIRI(ex, "p"), vf.createIRI(ex, "o"), mint.semanticGraphIri()))
            // A value that is not a link stays a literal even when it looks like a prefixed name.
            // Giving no graph here matches the triple in any context.
            assertTrue(rdf.contains(mint.modelIri(), vf.createIRI(ex, "q"), vf.createLiteral("ex:text")))
            // The warnings must quote the undeclared prefix and the subject that did not resolve.
            assertTrue(listOf("'zz:'", "'nobody'").all { name -> warnings.any { name in it } }, warnings.toString())
            if (nsGlobalId == null) assertTrue(warnings.any { "--ns-global-id" in it }, warnings.toString())
            else assertTrue(rdf.contains(a, vf.createIRI(ex, "p"), vf.createIRI("${nsGlobalId}bare")))
            // Without a global id, two triples are written: the ex:o link and the model's ex:q.
            // With one, the bare link adds a third, and the returned count must equal the model
            // size.
            assertEquals(rdf.size, written)
            // Without a global id, the warnings are for the zz: prefix, the bare id and 'nobody',
            // giving 3. With one, the bare id resolves and 2 warnings remain.
            assertEquals(if (nsGlobalId == null) 3 else 2, warnings.size, warnings.toString())
        }
    }

    @Test
    fun `the contract check warns about a relationship with two targets and a concept in no model`() {
        val mint = IriMinting(vf, "https://example.org/la/", "leanix", "m")
        val vocab = LinkedArchiVocab(vf, "https://meta.linked.archi/core#", "https://meta.linked.archi/core-vis#")
        val (rel, a, b) = listOf(mint.relationshipIri("r"), mint.elementIri("a"), mint.elementIri("b"))
        // rel and a are typed as model concepts, but only rel is placed in the model. b is only a
        // target and is not typed as a concept.
        val model = LinkedHashModel().apply {
            setNamespace("arch", "https://meta.linked.archi/core#")
            add(mint.modelIri(), RDF.TYPE, vocab.model)
            for (concept in listOf(rel, a)) add(concept, RDF.TYPE, vocab.modelConcept)
            add(rel, vocab.inModel, mint.modelIri())
            add(rel, RDF.TYPE, vocab.qualifiedRelationship)
            add(rel, vocab.source, a)
            add(rel, vocab.target, b)
        }
        val warnings = mutableListOf<String>()
        ConversionVerifier.reportOwnContract(model, "run") { warnings += it }
        // Exactly one warning is expected, naming arch:inModel and a. The single source and single
        // target raise nothing.
        assertEquals(1, warnings.size)
        assertTrue("arch:inModel" in warnings.single() && "<$a>" in warnings.single(), warnings.single())

        // A second target is added and a is given its model, so the only remaining finding is the
        // relationship with two targets. It is reported with the run label and a count.
        model.add(rel, vocab.target, a)
        model.add(a, vocab.inModel, mint.modelIri())
        warnings.clear()
        ConversionVerifier.reportOwnContract(model, "run") { warnings += it }
        assertTrue(warnings.single().startsWith("run: 1 resource(s) typed arch:QualifiedRelationship"), warnings.single())
    }
}
