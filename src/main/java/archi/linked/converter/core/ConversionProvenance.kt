/*
 * The provenance of a conversion run.
 */
package archi.linked.converter.core

import java.io.File
import java.security.MessageDigest

/** Provenance shared by every model of one run. */
object ConversionProvenance {
    /** A file a run read: its name and the SHA-256 of its bytes, in hex. */
    data class Used(val name: String, val sha256: String) {
        companion object {
            fun of(file: File): Used = Used(file.name, hex(file.readBytes()))
        }
    }

    /**
     * One conversion run: the converter and its version, the export it was resolved against and
     * the index. Its [id] follows from these alone, so the same run twice gives the same id.
     */
    data class Run(val converterName: String, val converterVersion: String, val export: Used, val index: Used?) {
        val id: String
            get() = hex(listOf(converterName, converterVersion, export.name, export.sha256, index?.name, index?.sha256)
                .joinToString("\n").toByteArray(Charsets.UTF_8)).take(16)
    }

    private fun hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
