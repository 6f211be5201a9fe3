/*
 * Wraps a JSON object and reads fields by type, giving null when a field is absent or holds
 * another JSON type.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** A frame body with typed accessors over the raw JSON fields. */
class Body(val fields: JsonObject) {

    /**
     * Null for numbers, booleans, JSON null and non-primitives, since only quoted primitives pass.
     */
    fun str(k: String): String? = (fields[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /**
     * Quoted numbers like "5" yield null, and unquoted values are parsed, so true gives null.
     */
    fun num(k: String): Double? =
        (fields[k] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull

    /**
     * Yields null for 2.5 or for values beyond Int range, such as 3000000000.
     */
    fun int(k: String): Int? =
        (fields[k] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull

    fun long(k: String): Long? =
        (fields[k] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

    fun obj(k: String): JsonObject? = fields[k] as? JsonObject

    /** Non-string entries map to a NUL placeholder. */
    fun strList(k: String): List<String>? =
        (fields[k] as? JsonArray)?.map { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content ?: "\u0000" }

    /**
     * A quoted "1" reads as null, not 1.
     */
    val v: Int? get() = int("v")

    val kind: String? get() = str("kind")

    override fun equals(other: Any?): Boolean = other is Body && other.fields == fields

    override fun hashCode(): Int = fields.hashCode()

    override fun toString(): String = fields.toString()
}
