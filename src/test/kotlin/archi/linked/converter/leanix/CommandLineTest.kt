package archi.linked.converter.leanix

import archi.linked.converter.core.cli.CliRunner
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The start: the root command as `main` runs it, its help, version and exit codes. */
class CommandLineTest {

    private data class Outcome(val code: Int, val out: String, val err: String)

    private fun run(vararg args: String): Outcome {
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        val (oldOut, oldErr) = System.out to System.err
        System.setOut(PrintStream(out, true))
        System.setErr(PrintStream(err, true))
        try {
            val code = CliRunner.run(App(), arrayOf(*args))
            return Outcome(code, out.toString(), err.toString())
        } finally {
            System.setOut(oldOut)
            System.setErr(oldErr)
        }
    }

    @Test
    fun `help lists the subcommands and version reads the manifest`() {
        val help = run("--help")
        assertEquals(0, help.code)
        for (name in listOf("convert", "mapping-report", "validate")) assertTrue(name in help.out, help.out)

        val version = run("--version")
        assertEquals(0, version.code)
        // The test classes are not in the jar, so the manifest has no version to give.
        assertEquals("leanix2linkedarchi unknown", version.out.trim())
    }

    @Test
    fun `a command's exception is one Error line with code 1, a usage error keeps code 2`() {
        val failed = run("mapping-report", "export.json", "--meta-model", "v9")
        assertEquals(1, failed.code)
        assertEquals("Error: Unknown --meta-model 'v9'. Accepted: v3 | v4", failed.err.trim())

        val usage = run("convert", "--base-iri", "https://example.org/la/")
        assertEquals(2, usage.code)
        assertTrue("Missing required" in usage.err, usage.err)
    }
}
