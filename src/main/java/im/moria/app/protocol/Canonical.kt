/*
 * The one JSON text of a value that signatures and content bodies are made over: compact, with the
 * keys of every object sorted, so equal values always give equal text.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

fun canonical(e: JsonElement): String = sortedKeys(e).toString()

private fun sortedKeys(e: JsonElement): JsonElement = when (e) {
    is JsonObject -> JsonObject(e.entries.sortedBy { it.key }.associate { it.key to sortedKeys(it.value) })
    is JsonArray -> JsonArray(e.map(::sortedKeys))
    else -> e
}
