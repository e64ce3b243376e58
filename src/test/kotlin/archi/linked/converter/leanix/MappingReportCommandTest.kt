/*
 * Runs `mapping-report` on the sample export with `--fail-on-unmapped`. Without a type mapping the
 * fallback for `UserGroup` fails the run with code 1; with the mapping file the summary reports
 * none falling back and the run exits 0.
 */
package archi.linked.converter.leanix

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** `mapping-report` on the sample export, through the command line. */
class MappingReportCommandTest {

    @Test
    fun `a fall-back is reported, fails the run with --fail-on-unmapped, and a type mapping closes it`() {
        val plain = runCli("mapping-report", "examples/factsheets.json", "--fail-on-unmapped")
        assertEquals(1, plain.code, plain.err)
        // The regex allows any run of spaces between the tag and the type name, so column padding
        // can change.
        assertTrue(Regex("""FALLBACK +UserGroup""").containsMatchIn(plain.out), plain.out)

        val mapped = runCli("mapping-report", "examples/factsheets.json", "--fail-on-unmapped", "--type-mapping", "examples/type-mapping.yaml")
        assertEquals(0, mapped.code, mapped.err)
        assertTrue("2 mapped by --type-mapping, 0 falling back" in mapped.out, mapped.out)
    }
}
