/*
 * Runs a picocli command line for a converter's entry point and turns its outcome into an exit
 * code. An exception thrown by a command is printed as one "Error: <message>" line on stderr and
 * gives 1; picocli's own usage errors keep its code 2.
 */
package archi.linked.converter.core.cli

import picocli.CommandLine

/** The shared command-line runner behind every converter's `main`. */
object CliRunner {
    /** Runs [command] with [args] and returns the exit code. */
    fun run(command: Any, args: Array<String>): Int =
        CommandLine(command)
            .setExecutionExceptionHandler { ex, cmd, _ ->
                cmd.err.println("Error: ${ex.message ?: ex.javaClass.simpleName}")
                1
            }
            .execute(*args)
}
