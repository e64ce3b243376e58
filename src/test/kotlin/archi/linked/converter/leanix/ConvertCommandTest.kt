/*
 * Runs `convert` through `runCli` and reads the written TriG back with `RdfIo` into an RDF4J
 * `Model`, then asserts on single statements. `iri` resolves relative names against the expected
 * model IRI, so every assertion names subjects as paths like `element/app-payments`. `Model.has`
 * turns a graph name into that model's graph IRI, or passes no context and so matches any graph.
 * Several tests convert the same export more than once with different flags and compare the
 * results, which pins down what each option changes rather than whole outputs.
 */
package archi.linked.converter.leanix

import archi.linked.converter.core.RdfIo
import java.io.File
import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.Value
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.DCTERMS
import org.eclipse.rdf4j.model.vocabulary.PROV
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.model.vocabulary.SKOS
import org.eclipse.rdf4j.model.vocabulary.XSD
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** `convert` on the sample export, through the command line. */
class ConvertCommandTest {

    /**
     * JUnit injects a new directory for each test, so files such as m.trig written by one test
     * never reach another.
     */
    @TempDir
    lateinit var dir: File

    private val vf = SimpleValueFactory.getInstance()
    /**
     * The model IRI expected from the `--base-iri` and `--model-id acme` that `convert` passes;
     * element, relationship and graph IRIs are all built under it.
     */
    private val model = "https://example.org/la/leanix/acme"
    /**
     * Text containing `://` is taken as a full IRI and anything else as a path under the model, so
     * both `iri(model)` and `iri("element/x")` work.
     */
    private fun iri(text: String): IRI = vf.createIRI(if ("://" in text) text else "$model/$text")
    private fun arch(local: String) = vf.createIRI("https://meta.linked.archi/core#", local)
    private fun lmm(local: String) = vf.createIRI(LinkedArchiEmitter.LMM_NS, local)
    /**
     * A graph name such as `semantic` becomes the context `graph/semantic` under the model; a null
     * graph passes an empty context array, which RDF4J matches against every graph.
     */
    private fun Model.has(s: String, p: IRI, o: Value, graph: String? = null) =
        contains(iri(s), p, o, *listOfNotNull(graph?.let { iri("graph/$it") }).toTypedArray())

    /**
     * Adds the fixed base IRI, model id and output path to any extra flags. It requires exit code
     * 0 and a stdout of the form `Wrote` followed by the output path, then parses the file.
     * `input` lets a test convert another export.
     */
    private fun convert(vararg extra: String, input: String = "examples/factsheets.json"): Model {
        val out = File(dir, "m.trig")
        val run = runCli(
            "convert", input, "--base-iri", "https://example.org/la/", "--model-id", "acme",
            "-o", out.path, *extra,
        )
        // Passing `run.err` as the message shows the CLI's error text when the run fails.
        assertEquals(0, run.code, run.err)
        assertTrue(run.out.startsWith("Wrote ") && run.out.trim().endsWith(out.path), run.out)
        return RdfIo.read(out)
    }

    @Test
    fun `convert writes the model, its elements, folders and reified relationships to their graphs`() {
        val rdf = convert()
        // The model's type and identifier are expected in the model graph, elements in the
        // semantic graph, and folder membership back in the model graph.
        assertTrue(rdf.has(model, RDF.TYPE, arch("Model"), "model"))
        assertTrue(rdf.has(model, DCTERMS.IDENTIFIER, vf.createLiteral("acme"), "model"))
        assertTrue(rdf.has("element/app-payments", RDF.TYPE, lmm("Microservice"), "semantic"))
        assertTrue(rdf.has("element/app-payments", arch("inModel"), iri(model), "semantic"))
        assertTrue(rdf.has("folder/elements", arch("hasMember"), iri("element/app-payments"), "model"))

        // r-1 is declared from both ends: one relationship, both field names on dct:type.
        val supports = "relationship/supports--app-payments--bc-billing"
        assertTrue(rdf.has(supports, arch("source"), iri("element/app-payments")))
        assertTrue(rdf.has(supports, arch("target"), iri("element/bc-billing")))
        assertEquals(2, rdf.filter(iri(supports), DCTERMS.TYPE, null).size)
        val direct = vf.createTriple(iri("element/app-payments"), lmm("supports"), iri("element/bc-billing"))
        // The qualified relationship points through `rdf:reifies` to an RDF-star triple term
        // holding the plain source–predicate–target edge.
        assertTrue(rdf.has(supports, vf.createIRI(RDF.NAMESPACE, "reifies"), direct))
        // The source element also links to the relationship through the `qualified`-prefixed form
        // of the predicate name.
        assertTrue(rdf.has("element/app-payments", lmm("qualifiedSupports"), iri(supports)))
    }

    @Test
    fun `a type outside the meta model falls back to FactSheet, unless mapped or under v3`() {
        val userGroup = "element/ug-finance"
        val usedBy = "relationship/uses--ug-finance--app-payments"
        // Direct relationship triples are switched off for this run, so the missing `lmm:uses`
        // edge checked below comes from that flag.
        val plain = convert("--no-emit-direct-rel-triples")
        // Comparing the exact set shows that the fallback adds `FactSheet` to the two core types
        // and nothing else.
        assertEquals(setOf(arch("Element"), arch("ModelConcept"), lmm("FactSheet")), plain.filter(iri(userGroup), RDF.TYPE, null).objects())
        assertTrue(plain.has(usedBy, RDF.TYPE, lmm("Uses")))
        assertFalse(plain.has(userGroup, lmm("uses"), iri("element/app-payments")))

        // Without the direct-triple flag, the mapping file renames both the element type and the
        // relationship type. The mapped predicate then appears in its direct form and in its
        // qualified form, while the default `Uses` class is dropped.
        val mapped = convert("--type-mapping", "examples/type-mapping.yaml")
        assertTrue(mapped.has(userGroup, RDF.TYPE, iri("https://example.org/ea#UserGroup")))
        assertTrue(mapped.has(usedBy, RDF.TYPE, iri("https://example.org/ea#UsedBy")))
        assertFalse(mapped.has(usedBy, RDF.TYPE, lmm("Uses")))
        assertTrue(mapped.has(userGroup, iri("https://example.org/ea#qualifiedUsedBy"), iri(usedBy)))
        assertTrue(mapped.has(userGroup, iri("https://example.org/ea#usedBy"), iri("element/app-payments")))

        // Under v3 the user group takes a type from the v3 ontology, and the relationship keeps
        // only the two core types with no class of its own.
        val v3 = convert("--meta-model", "v3")
        assertTrue(v3.has(userGroup, RDF.TYPE, iri("https://meta.linked.archi/leanix/v3/onto#UserGroup")))
        assertEquals(setOf(arch("QualifiedRelationship"), arch("ModelConcept")), v3.filter(iri(usedBy), RDF.TYPE, null).objects())
    }

    @Test
    fun `an index picks exports by status and gives the model its id, state, status, predecessor and run`() {
        val exports = File(dir, "exports").apply { mkdirs() }
        // The same sample export is copied under two names, so the index can give each copy a
        // different id and status.
        for (name in listOf("live.json", "wip.json")) File("examples/factsheets.json").copyTo(File(exports, name))
        // The `draft` entry is meant to be dropped by `--exclude-states draft`. The `live` entry
        // supplies the id, state, status and predecessor asserted below.
        val index = File(dir, "index.yaml").apply {
            writeText("models:\n  - { file: live.json, id: acme-2026, status: publish, architectureState: current, supersedes: acme-2025 }\n" +
                "  - { file: wip.json, id: acme-next, status: draft }\n")
        }
        // Converting twice into separate files and comparing their text checks that the output is
        // deterministic, including the IRI of the provenance run.
        val outputs = listOf("a.trig", "b.trig").map { name ->
            val out = File(dir, name)
            val run = runCli("convert", exports.path, "--diagrams-index", index.path, "--diagrams-root", exports.path,
                "--exclude-states", "draft", "--base-iri", "https://example.org/la/", "-o", out.path)
            assertEquals(0, run.code, run.err)
            out
        }
        assertEquals(outputs[0].readText(), outputs[1].readText(), "the same run twice writes the same graph")

        val rdf = RdfIo.read(outputs[0])
        val m = "https://example.org/la/leanix/acme-2026"
        val prov = iri("$m/graph/provenance")
        // Exactly one `Model` subject is found, named by the index id rather than a `--model-id`,
        // which this run does not pass.
        assertEquals(setOf(iri(m)), rdf.filter(null, RDF.TYPE, arch("Model")).subjects())
        assertTrue(rdf.contains(iri(m), arch("architectureState"), vf.createLiteral("current"), iri("$m/graph/semantic")))
        // The index status `publish` becomes `arch:Publish`, and `supersedes` becomes
        // `prov:wasRevisionOf` pointing at the predecessor id under the same base.
        assertTrue(rdf.contains(iri(m), vf.createIRI("http://www.w3.org/ns/adms#status"), arch("Publish"), prov))
        assertTrue(rdf.contains(iri(m), PROV.WAS_REVISION_OF, iri("https://example.org/la/leanix/acme-2025"), prov))
        // The source entity and the run activity are read back rather than named. The run must
        // have used that source and generated both the semantic graph and the model.
        val source = rdf.filter(iri(m), PROV.WAS_DERIVED_FROM, null).objects().single()
        val run = rdf.filter(iri("$m/graph/semantic"), PROV.WAS_GENERATED_BY, null, prov).objects().single()
        assertTrue(rdf.contains(run as IRI, PROV.USED, source, prov))
        assertTrue(rdf.contains(iri(m), PROV.WAS_GENERATED_BY, run, prov))
    }

    @Test
    fun `--emit-extension-data maps the index's elements, links and data onto the fact sheets and the model`() {
        // The index has global prefixes and data plus per-model elements, links and data. The
        // element entry refers to `Payments`, yet its value is expected on `app-payments`, while
        // the link entry uses the id `bc-billing`.
        val index = File(dir, "index.yaml").apply {
            writeText("prefixes: { ex: \"https://example.org/ns#\" }\ndata: { \"ex:owner\": EA }\nmodels:\n  - file: factsheets.json\n" +
                "    id: acme\n    elements: [ { element: Payments, \"ex:criticality\": high } ]\n" +
                "    links: [ { element: bc-billing, \"ex:partOf\": \"ex:Platform\" } ]\n    data: { \"ex:reviewedBy\": Board, \"ex:reviewedOn\": 2026-11-30 }\n")
        }
        val ex = { local: String -> vf.createIRI("https://example.org/ns#", local) }
        // `--diagrams-root examples` makes the index entry `factsheets.json` resolve to the sample
        // export.
        val indexed = arrayOf("--diagrams-index", index.path, "--diagrams-root", "examples")
        val rdf = convert(*indexed, "--emit-extension-data")
        assertTrue(rdf.has("element/app-payments", ex("criticality"), vf.createLiteral("high"), "semantic"))
        assertTrue(rdf.has("element/bc-billing", ex("partOf"), ex("Platform"), "semantic"))
        assertTrue(rdf.has(model, ex("reviewedBy"), vf.createLiteral("Board"), "semantic"))
        assertTrue(rdf.has(model, ex("reviewedOn"), vf.createLiteral("2026-11-30"), "semantic"), "a date stays as written")
        // Data at the top of the index lands on the model as well as the per-model data.
        assertTrue(rdf.has(model, ex("owner"), vf.createLiteral("EA"), "semantic"))
        // The same index without `--emit-extension-data` adds none of this data.
        assertFalse(convert(*indexed).has(model, ex("owner"), vf.createLiteral("EA")))
    }

    @Test
    fun `a diagram export becomes views with the index's title, viewpoint and status, and a node per fact sheet`() {
        // Diagram d-1 has a raw name and two fact sheet ids, the second in a different case from
        // the element IRI checked below. Diagram d-2 has only an id.
        val export = File(dir, "diagrams.json").apply {
            writeText("{ \"diagrams\": [ { \"id\": \"d-1\", \"name\": \"Raw\", \"factSheetIds\": [\"app-payments\", \"BC-Billing\"] }, { \"id\": \"d-2\" } ] }")
        }
        val index = File(dir, "diagram-index.yaml").apply {
            // Only d-1 has an index entry, so only it gets a title, viewpoint and status.
            writeText("diagrams:\n  - { id: d-1, viewpoint: ApplicationPortfolio, status: publish, title: Payments landscape }\n")
        }
        val rdf = convert("--diagrams-export", export.path, "--diagram-index", index.path)
        val view = iri("view/d-1")
        val vis = { local: String -> vf.createIRI("https://meta.linked.archi/core-vis#", local) }
        assertTrue(rdf.has("view/d-1", RDF.TYPE, arch("View"), "semantic"))
        assertTrue(rdf.has("view/d-1", arch("inModel"), iri(model)))
        // The index title replaces the export's name `Raw` and carries an `en` language tag.
        assertTrue(rdf.has("view/d-1", SKOS.PREF_LABEL, vf.createLiteral("Payments landscape", "en")))
        assertTrue(rdf.has("view/d-1", arch("viewConformsToViewpoint"), iri("https://meta.linked.archi/leanix/viewpoints#ApplicationPortfolio")))
        assertTrue(rdf.has("view/d-1", vf.createIRI("http://www.w3.org/ns/adms#status"), arch("Publish"), "provenance"))
        for (id in listOf("app-payments", "bc-billing")) {
            // `single()` requires exactly one `Node` in the views graph for each fact sheet id.
            val node = rdf.filter(null, vis("element"), iri("element/$id"), iri("graph/views")).subjects().single()
            assertTrue(rdf.contains(node, RDF.TYPE, vis("Node"), iri("graph/views")))
            assertTrue(rdf.contains(node, vis("view"), view, iri("graph/views")))
            assertTrue(rdf.has("element/$id", arch("inView"), view, "semantic"))
        }
        // d-2 still becomes a `View` without an index entry, but with no fact sheet ids no node
        // points at it.
        assertTrue(rdf.has("view/d-2", RDF.TYPE, arch("View")))
        assertTrue(rdf.filter(null, vis("view"), iri("view/d-2")).isEmpty())
    }

    @Test
    fun `--emit-stakeholders makes the accountable subscriber the owner, --ns-vocab keeps fields, and links take the url base`() {
        val payments = "element/app-payments"
        val rdf = convert("--emit-stakeholders", "--ns-vocab", "https://example.org/vocab#", "--factsheet-url-base", "https://acme.leanix.net/acme")
        // `single()` requires exactly one owner, produced from the accountable subscription.
        val owner = rdf.filter(iri(payments), arch("conceptOwner"), null).objects().single() as IRI
        assertTrue(rdf.contains(owner, RDF.TYPE, arch("Stakeholder")))
        // `--ns-vocab` keeps the raw `hostingType` field as a property in the given namespace.
        assertTrue(rdf.has(payments, iri("https://example.org/vocab#hostingType"), vf.createLiteral("cloud")))
        // The link is the url base, then `/factsheet/`, the type and the id, typed as
        // `xsd:anyURI`.
        val url = vf.createLiteral("https://acme.leanix.net/acme/factsheet/Application/app-payments", XSD.ANYURI)
        assertTrue(rdf.has(payments, vf.createIRI("https://schema.org/url"), url))
        // Without `--emit-stakeholders`, no `Stakeholder` is written at all.
        assertTrue(convert().filter(null, RDF.TYPE, arch("Stakeholder")).isEmpty())

        // Two fact sheets whose accountable addresses differ only by `-` versus `+` must yield two
        // separate stakeholders.
        val export = File(dir, "people.json").apply {
            writeText("{ \"factSheets\": [ " + listOf("a-b", "a+b").joinToString(", ") { who ->
                "{ \"id\": \"$who\", \"type\": \"Application\", \"subscriptions\": [ { \"email\": \"$who@x.org\", \"type\": \"ACCOUNTABLE\" } ] }"
            } + " ] }")
        }
        val people = convert("--emit-stakeholders", input = export.path)
        assertEquals(2, people.filter(null, RDF.TYPE, arch("Stakeholder")).subjects().size, "two addresses that read alike are two people")
    }
}
