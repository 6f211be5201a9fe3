/*
 * Builds host-control requests and reads their replies. A request is wrapped as canonical JSON,
 * tagged with the host-control content type and turned into UTF-8 bytes. Reply text goes through
 * parseHostReply first, and its result element is then given to parseCardsToSign or
 * parseCardsSigned. The parsers drop malformed entries instead of failing, so bad input yields
 * empty lists or maps.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

// Content type moria.im/host-control/1.
val ContentTypeHostControl = ContentTypeId(
    authorityId = "moria.im",
    typeId = "host-control",
    versionMajor = 1,
    versionMinor = 0,
)

// Encode a host-control request; empty args are omitted.
fun encodeHostControlRequest(id: String, cmd: String, args: Map<String, String> = emptyMap()): EncodedAgentMessage =
    encodeHostControlRequest(id, cmd, args.takeIf { it.isNotEmpty() }?.let { JsonObject(it.mapValues { (_, value) -> JsonPrimitive(value) }) })

/**
 * Null args and empty args both leave out the "args" key, so both overloads give the same bytes
 * when there are no arguments.
 */
fun encodeHostControlRequest(id: String, cmd: String, args: JsonObject?): EncodedAgentMessage {
    val obj = buildMap<String, JsonElement> {
        put("v", JsonPrimitive(1))
        put("kind", JsonPrimitive("request"))
        put("id", JsonPrimitive(id))
        put("cmd", JsonPrimitive(cmd))
        if (args != null && args.isNotEmpty()) put("args", args)
    }
    // The "utf-8" encoding parameter matches encodeToByteArray, which writes the canonical text as
    // UTF-8.
    return EncodedAgentMessage(
        type = ContentTypeHostControl,
        parameters = mapOf("encoding" to "utf-8"),
        fallback = null,
        content = canonical(JsonObject(obj)).encodeToByteArray(),
    )
}

// Parse cards to sign: {"cards":[{name,message},...]}.
fun parseCardsToSign(result: JsonElement?): List<CardToSign> =
    ((result as? JsonObject)?.get("cards") as? JsonArray).orEmpty().mapNotNull { c ->
        val o = c as? JsonObject ?: return@mapNotNull null
        // An entry with a missing or JSON-null name or message is skipped as a whole, not partly
        // filled.
        CardToSign(
            name = o["name"].let { (it as? JsonPrimitive)?.contentOrNull } ?: return@mapNotNull null,
            message = o["message"].let { (it as? JsonPrimitive)?.contentOrNull } ?: return@mapNotNull null,
        )
    }

// Parse cards signed: {"updated":[...],"refused":[{name,error}]}.
fun parseCardsSigned(result: JsonElement?): CardsSigned {
    val o = result as? JsonObject
    val updated = (o?.get("updated") as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
    val refused = ((o?.get("refused") as? JsonArray).orEmpty()).mapNotNull { r ->
        val ro = r as? JsonObject ?: return@mapNotNull null
        val name = (ro["name"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
        // A refusal without an error string maps to "refused". With duplicate names, toMap keeps
        // the last entry's error.
        name to ((ro["error"] as? JsonPrimitive)?.contentOrNull ?: "refused")
    }.toMap()
    return CardsSigned(updated, refused)
}

// Returns null unless the text is a well-formed response.
fun parseHostReply(text: String): HostReply? {
    // Invalid JSON, or a JSON value that is not an object, gives null instead of an exception.
    val obj = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return null
    if ((obj["kind"] as? JsonPrimitive)?.contentOrNull != "response") return null
    val id = (obj["id"] as? JsonPrimitive)?.contentOrNull ?: return null
    // A reply without an id or ok is rejected, while result and error stay optional and pass
    // through unchecked.
    val ok = ((obj["ok"] as? JsonPrimitive)?.booleanOrNull) ?: return null
    return HostReply(id, ok, obj["result"], (obj["error"] as? JsonPrimitive)?.contentOrNull)
}
