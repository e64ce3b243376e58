/*
 * What an export index says about one model.
 */
package archi.linked.converter.core

/** One model's index entry. */
data class ModelMetadata(
    val modelId: String? = null,
    val architectureState: String? = null,
    val modelArchitectureState: String? = null,
    /** The entry's lifecycle status, when it gives one. */
    val status: LifecycleState? = null,
    /** The id of the model this one succeeds. */
    val supersedes: String? = null,
    /** Assertions about the model's elements. */
    val assertions: List<Assertion> = emptyList(),
    /** The entry's own assertions, about the model. */
    val viewAssertions: List<Assertion> = emptyList(),
    /** The index-wide assertions, about every model. */
    val modelAssertions: List<Assertion> = emptyList(),
    /** Prefix → namespace, for the assertions' prefixed names. */
    val prefixes: Map<String, String> = emptyMap(),
) {
    /** One extension assertion: [subject] (null when it is the model) [predicate] [value]. */
    data class Assertion(val subject: String?, val predicate: String, val value: String, val link: Boolean)
}
