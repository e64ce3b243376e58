/*
 * Resolves the --model-id option against a run's inputs.
 */
package archi.linked.converter.core

/** The `--model-id` of a run. */
object ModelIdOption {
    /** The id for every input of this run, or null when each takes its own. */
    fun resolve(modelId: String?, inputCount: Int, indexed: Boolean, warn: (String) -> Unit): String? =
        TODO("issue 5")
}
