/*
 * Reads the YAML files a run is given: the type mapping and the export index.
 */
package archi.linked.converter.core

import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.Constructor
import org.yaml.snakeyaml.error.YAMLException
import org.yaml.snakeyaml.nodes.Tag
import java.io.File

/** A named YAML file, read whole. */
internal object YamlFile {
    /**
     * What [file] holds; a missing file, named as [what], or one that is not YAML is an error. A date
     * stays the text it was written as, not a `java.util.Date` printed in the local time zone.
     */
    fun load(file: File, what: String): Any? {
        require(file.isFile) { "$what not found: ${file.absolutePath}" }
        val datesAsText = object : Constructor(LoaderOptions()) {
            init { yamlConstructors[Tag.TIMESTAMP] = yamlConstructors[Tag.STR] }
        }
        return try {
            file.inputStream().use { Yaml(datesAsText).load<Any?>(it) }
        } catch (e: YAMLException) {
            throw IllegalArgumentException("${file.name} is not valid YAML: ${e.message}", e)
        }
    }
}
