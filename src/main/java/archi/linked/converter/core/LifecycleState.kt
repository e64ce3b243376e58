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
        /** The state [text] names; [context] says where it was read. */
        fun parse(text: String, context: () -> String): LifecycleState = TODO("issue 5")

        /** Every state but the [excluded] ones. */
        fun selection(excluded: List<String>): Set<LifecycleState> = TODO("issue 5")
    }
}
