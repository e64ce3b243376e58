package archi.linked.converter.leanix

import archi.linked.converter.core.cli.CliRunner
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** What one run of the command line gave. */
internal data class Outcome(val code: Int, val out: String, val err: String)

/** Runs the root command as `main` does, capturing what it prints. */
internal fun runCli(vararg args: String): Outcome {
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
