/*
 * Turns a JSON object into an option with an id, a label and an optional recommended flag.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class QuickOption(
    val id: String,
    val label: String,
    val recommended: Boolean? = null,
) {
    companion object {
        /**
         * A null object or an absent recommended key leaves recommended null, never false.
         */
        fun decode(ob: JsonObject?): QuickOption {
            return QuickOption(
                decodeStr(ob, "id"),
                decodeStr(ob, "label"),
                // Present key: true only for an unquoted `true`, otherwise false.
                ob?.get("recommended")?.let { rec ->
                    (rec as? JsonPrimitive)?.let { !it.isString && it.content == "true" } ?: false
                },
            )
        }

        /**
         * Only a quoted string counts, so numbers, booleans, nulls and missing keys all give an
         * empty string.
         */
        private fun decodeStr(ob: JsonObject?, k: String): String {
            return ((ob?.get(k)) as? JsonPrimitive)?.takeIf { it.isString }?.content ?: ""
        }
    }
}
