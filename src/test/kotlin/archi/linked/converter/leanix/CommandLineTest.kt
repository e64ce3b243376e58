package archi.linked.converter.leanix

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The start: the root command as `main` runs it, its help, version and exit codes. */
class CommandLineTest {

    @Test
    fun `help lists the subcommands and version reads the manifest`() {
        val help = runCli("--help")
        assertEquals(0, help.code)
        for (name in listOf("convert", "mapping-report", "validate")) assertTrue(name in help.out, help.out)

        val version = runCli("--version")
        assertEquals(0, version.code)
        // The test classes are not in the jar, so the manifest has no version to give.
        assertEquals("leanix2linkedarchi unknown", version.out.trim())
    }

    @Test
    fun `a command's exception is one Error line with code 1, a usage error keeps code 2`() {
        val failed = runCli("mapping-report", "export.json", "--meta-model", "v9")
        assertEquals(1, failed.code)
        assertEquals("Error: Unknown --meta-model 'v9'. Accepted: v3 | v4", failed.err.trim())

        val usage = runCli("convert", "--base-iri", "https://example.org/la/")
        assertEquals(2, usage.code)
        assertTrue("Missing required" in usage.err, usage.err)
    }
}
