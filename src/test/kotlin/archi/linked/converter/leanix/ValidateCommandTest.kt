/*
 * Runs `validate` on a TriG file that `convert` just wrote and on a hand-written Turtle file
 * breaking two shapes, checking exit codes and the exact result lines on stdout. The broken file
 * is rewritten in each test's temporary directory. Its two expected result strings are shared, so
 * the `--shapes` test can tell which shape sets ran.
 */
package archi.linked.converter.leanix

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** `validate` through the command line, on what `convert` wrote and on a broken file. */
class ValidateCommandTest {

    @TempDir
    lateinit var dir: File

    /**
     * A Microservice without a label and a Uses with two targets: only the ontologies make the
     * one a fact sheet and the other a qualified relationship.
     */
    private fun broken(): File = File(dir, "broken.ttl").apply {
        writeText(
            """
            @prefix arch: <https://meta.linked.archi/core#> .
            @prefix lmm: <https://meta.linked.archi/leanix/onto#> .
            @prefix skos: <http://www.w3.org/2004/02/skos/core#> .
            @prefix ex: <https://example.org/> .
            ex:m a arch:Model .
            ex:a a lmm:Microservice ; arch:inModel ex:m .
            ex:b a lmm:ITComponent ; arch:inModel ex:m ; skos:prefLabel "B" .
            ex:c a lmm:ITComponent ; arch:inModel ex:m ; skos:prefLabel "C" .
            ex:r a lmm:Uses ; arch:inModel ex:m ; arch:source ex:a ; arch:target ex:b, ex:c .
            """.trimIndent(),
        )
    }

    /**
     * Each result prints the subject and path as prefixed names, then the message, then the
     * shape's name in brackets.
     */
    private val labelResult = "ex:a skos:prefLabel: A fact sheet has a skos:prefLabel. [lxsh:LeanIXFactSheetLabelShape]"
    private val targetResult = "ex:r arch:target: A qualified relationship has exactly one arch:target. [archsh:QualifiedRelationshipShape]"

    @Test
    fun `what convert wrote conforms`() {
        val out = File(dir, "acme.trig")
        // `convert` must succeed first, since `validate` reads its output.
        assertEquals(0, runCli("convert", "examples/factsheets.json", "--base-iri", "https://example.org/la/", "-o", out.path).code)
        val run = runCli("validate", out.path)
        assertEquals(0, run.code, run.out + run.err)
        assertEquals("${out.path}: conforms", run.out.trim())
    }

    @Test
    fun `a file breaking a LeanIX shape and a core shape fails with both results`() {
        val file = broken()
        val run = runCli("validate", file.path)
        assertEquals(1, run.code, run.err)
        // Results are indented by two spaces and come before the summary line with its count;
        // trimming only newlines keeps that indent.
        assertEquals(listOf("  $labelResult", "  $targetResult", "${file.path}: does not conform (2 results)"), run.out.trim('\n').lines())
    }

    @Test
    fun `a shapes token selects an alias's shapes or a whole asset, and an unknown one is an error`() {
        val file = broken()
        // `labels` selects the label shape alone, so only the label violation appears, and the run
        // still exits with 1.
        val labels = runCli("validate", file.path, "--shapes", "labels")
        assertEquals(1, labels.code)
        assertTrue(labelResult in labels.out && targetResult !in labels.out, labels.out)

        val core = runCli("validate", file.path, "--shapes", "core-shapes")
        assertTrue(targetResult in core.out && labelResult !in core.out, core.out)

        // An unknown token is a command error with code 1 that lists every accepted token, not a
        // usage error with code 2.
        val unknown = runCli("validate", file.path, "--shapes", "nonsense")
        assertEquals(1, unknown.code)
        assertEquals(
            "Error: Unknown --shapes token 'nonsense'. Accepted: all, leanix-shapes, core-shapes, element-labels, labels, attributes",
            unknown.err.trim(),
        )
    }
}
