/*
 * The provenance of a conversion run.
 */
package archi.linked.converter.core

/** Provenance shared by every model of one run. */
object ConversionProvenance {
    /** One conversion run. */
    class Run
}
