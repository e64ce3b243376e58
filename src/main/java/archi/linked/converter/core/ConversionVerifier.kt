/*
 * Checks converter output against what the converter promises.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.Model

/** The converter's own contract on its output. */
object ConversionVerifier {
    /** Warns about each rule of the contract [model] breaks; [name] identifies the run. */
    fun reportOwnContract(model: Model, name: String, warn: (String) -> Unit): Unit = TODO("issue 5")
}
