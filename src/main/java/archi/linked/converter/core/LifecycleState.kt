/*
 * The lifecycle states of a model or view.
 */
package archi.linked.converter.core

/** A publication lifecycle state. */
enum class LifecycleState(val token: String) {
    DRAFT("draft"),
    IN_REVIEW("in-review"),
    PUBLISH("publish"),
    DEPRECATED("deprecated"),
    ARCHIVED("archived");

    companion object {
        /** The state [text] names, in any case; [context] says where it was read. */
        fun parse(text: String, context: () -> String): LifecycleState =
            entries.firstOrNull { it.token.equals(text.trim(), ignoreCase = true) }
                ?: throw IllegalArgumentException(
                    "Unknown lifecycle state '$text' in ${context()}. Accepted: ${entries.joinToString(", ") { it.token }}",
                )

        /** Every state but the [excluded] ones. */
        fun selection(excluded: List<String>): Set<LifecycleState> =
            entries.toSet() - excluded.map { parse(it) { "--exclude-states" } }.toSet()
    }
}
