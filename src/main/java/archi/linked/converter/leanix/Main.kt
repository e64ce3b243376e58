/*
 * Process entry point for the LeanIX converter, handing the arguments to the shared command-line
 * runner.
 */
package archi.linked.converter.leanix

import archi.linked.converter.core.cli.CliRunner
import kotlin.system.exitProcess

/** Runs the converter through [CliRunner] and exits with its status code. */
fun main(args: Array<String>) {
    exitProcess(CliRunner.run(App(), args))
}
