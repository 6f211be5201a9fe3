/*
 * The JSON forms of the transport's values as they travel between HostTransport and the local
 * facade: messages, groups, outgoing content (its bytes as Base64) and inbox states, plus the
 * small readers both sides use on a JSON object.
 */
package im.moria.app.core.host

import im.moria.app.core.net.NetContent
import im.moria.app.core.net.NetGroup
import im.moria.app.core.net.NetInboxState
import im.moria.app.core.net.NetMessage
import im.moria.app.protocol.ContentTypeId
import im.moria.app.protocol.EncodedAgentMessage
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Returns the text of a primitive under k. A missing key, a JSON null, an object or an array all
 * give null, and a number gives its digits as text, so 12 reads as "12".
 */
internal fun JsonObject.str(k: String): String? = (get(k) as? JsonPrimitive)?.contentOrNull
/**
 * Parses the text from str, so a JSON number 42 and the string "42" both read as 42. A missing
 * key, null, "abc" or "1.5" all give 0, so 0 also stands for absent.
 */
internal fun JsonObject.long(k: String): Long = str(k)?.toLongOrNull() ?: 0L
/**
 * A missing key or a non-array gives an empty list, and null elements are dropped. An object
 * inside the array makes jsonPrimitive throw.
 */
internal fun JsonObject.strings(k: String): List<String> = (get(k) as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()

/** A plain Kotlin value (string, number, boolean, list of strings, JSON) as JSON. */
internal fun jsonOf(v: Any?): JsonElement = when (v) {
    // Lists recurse through jsonOf, so a null item in a list also becomes JsonNull. Maps and other
    // types reach error and throw.
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map(::jsonOf))
    else -> error("no JSON form for ${v::class}")
}

/**
 * A null type is written as JSON null, and contentTypeOf reads that back as null because it is not
 * an object.
 */
private fun ContentTypeId?.toJson(): JsonElement = this?.let {
    buildJsonObject { put("authority", it.authorityId); put("type", it.typeId); put("major", it.versionMajor); put("minor", it.versionMinor) }
} ?: JsonNull

/**
 * A type object with missing fields still yields a ContentTypeId, with empty texts and versions 0.
 */
private fun contentTypeOf(e: JsonElement?): ContentTypeId? = (e as? JsonObject)?.let {
    ContentTypeId(it.str("authority") ?: "", it.str("type") ?: "", it.long("major").toInt(), it.long("minor").toInt())
}

/**
 * senderInboxId goes out under the key "sender". The fallback key is left out when it is null, and
 * netMessageOf reads an absent key as null, so a null fallback survives the round trip.
 */
internal fun NetMessage.toJson() = buildJsonObject {
    put("id", id); put("groupId", groupId); put("sender", senderInboxId); put("sentAtNs", sentAtNs)
    put("contentType", contentType.toJson()); put("text", text); fallback?.let { put("fallback", it) }
}

/**
 * The arguments are positional, so they must follow NetMessage's constructor order. Missing texts
 * become "" and a missing time becomes 0.
 */
internal fun netMessageOf(o: JsonObject) = NetMessage(
    o.str("id") ?: "", o.str("groupId") ?: "", o.str("sender") ?: "", o.long("sentAtNs"),
    contentTypeOf(o["contentType"]), o.str("text") ?: "", o.str("fallback"),
)

/**
 * dm is written as a JSON boolean, and peer is left out when it is null.
 */
internal fun NetGroup.toJson() = buildJsonObject {
    put("id", id); put("name", name); put("appData", appData); put("members", jsonOf(members))
    put("admins", jsonOf(admins)); put("superAdmins", jsonOf(superAdmins)); put("dm", dm); peerInboxId?.let { put("peer", it) }
}

/**
 * dm is true only when its content is the text "true", which covers both JSON true and the string
 * "true"; absent counts as false.
 */
internal fun netGroupOf(o: JsonObject) = NetGroup(
    o.str("id") ?: "", o.str("name") ?: "", o.str("appData") ?: "", o.strings("members"), o.strings("admins"),
    o.strings("superAdmins"), o.str("dm") == "true", o.str("peer"),
)

/**
 * Each parameter value becomes a JSON string, and the bytes go out in standard Base64.
 */
internal fun NetContent.toJson() = buildJsonObject {
    put("type", type.toJson()); put("parameters", JsonObject(parameters.mapValues { JsonPrimitive(it.value) }))
    fallback?.let { put("fallback", it) }; put("content", Base64.getEncoder().encodeToString(content))
}

/**
 * A missing or null type throws. A parameter whose value is an object or array makes jsonPrimitive
 * throw. Missing content decodes from "" to zero bytes, and text that is not Base64 makes the
 * decoder throw.
 */
internal fun netContentOf(o: JsonObject): NetContent = EncodedAgentMessage(
    contentTypeOf(o["type"]) ?: error("content without a type"),
    (o["parameters"] as? JsonObject)?.mapValues { it.value.jsonPrimitive.content }.orEmpty(),
    o.str("fallback"), Base64.getDecoder().decode(o.str("content") ?: ""),
)

/**
 * installationIds go out under the key "installations", and recovery is left out when it is null.
 */
internal fun NetInboxState.toJson() = buildJsonObject {
    put("inboxId", inboxId); put("addresses", jsonOf(addresses)); put("installations", jsonOf(installationIds))
    recoveryAddress?.let { put("recovery", it) }
}

/**
 * Reads back the same keys that NetInboxState.toJson writes.
 */
internal fun netInboxStateOf(o: JsonObject) =
    NetInboxState(o.str("inboxId") ?: "", o.strings("addresses"), o.strings("installations"), o.str("recovery"))
