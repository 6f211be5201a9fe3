/*
 * Builds the JSON text of an invite and derives, from a recovery secret, the hex key that Box.seal
 * and Box.open take.
 */
@file:JvmName("BoxKt")

package im.moria.app.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Build the inner invite payload JSON: `role`, `groups` (the chosen chat ids
 * that are in [available], duplicates dropped, at least one), `project`, `emoji`.
 */
fun invitePayload(
    role: String,
    chosen: List<String>,
    available: Collection<String>,
    project: String,
    emoji: String,
): String {
    val valid = available.toSet()
    // Filtering keeps the order of chosen, so chosen [b, x, b, a] with available {a, b} gives [b,
    // a].
    val groups = chosen.filter { it in valid }.distinct()
    // Throws IllegalArgumentException when none of the chosen ids are available, which includes an
    // empty chosen list.
    require(groups.isNotEmpty()) { "Choose at least one chat." }
    return buildJsonObject {
        put("role", JsonPrimitive(role))
        put("groups", JsonArray(groups.map { JsonPrimitive(it) }))
        put("project", JsonPrimitive(project))
        put("emoji", JsonPrimitive(emoji))
    }.toString()
}

/**
 * The box key for a recovery secret [secretHex] — `sha256` of the
 * secret's raw bytes, as hex.
 */
fun boxKeyFor(secretHex: String): String =
    sha256HexOfBytes(secretHex.chunked(2).map { it.toInt(16) })
