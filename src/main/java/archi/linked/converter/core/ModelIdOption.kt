/*
 * Resolves the --model-id option against a run's inputs.
 */
package archi.linked.converter.core

/** The `--model-id` of a run. */
object ModelIdOption {
    /**
     * The id for every input of this run, or null when each takes its own: one id cannot name
     * several models, so with more than one input it is warned about and not used.
     */
    fun resolve(modelId: String?, inputCount: Int, indexed: Boolean, warn: (String) -> Unit): String? {
        if (modelId == null || inputCount <= 1) return modelId
        val own = if (indexed) "its index entry's id, else one derived from its file name" else "an id derived from its file name"
        warn("--model-id '$modelId' names one model, but $inputCount exports are being converted as separate models, so it is not used: each takes $own.")
        return null
    }
}
