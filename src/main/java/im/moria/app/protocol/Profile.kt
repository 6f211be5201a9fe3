/*
 * Converts profile payloads between JSON text and ProfileFields. readProfile parses the text and
 * requires version 1 and a numeric revision. It then checks each optional field on its own,
 * dropping any field that fails instead of rejecting the whole payload. The photo is accepted only
 * after the caller's Base64 decoder and SHA-256 hasher confirm its size and digest. encodeProfile
 * writes only the fields that are set, so an absent field stays absent and an explicit photo
 * removal or empty link list survives a round trip.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * moria.im/profile/1 content type.
 */
val ContentTypeProfile = ContentTypeId("moria.im", "profile", 1, 0)

/**
 * All fields optional; only `rev` and `v` are required. [photo] is tri-state: `null` = absent
 * (`photoRemoved` false = untouched), `photoRemoved` true = explicit `photo: null` sent (delete),
 * otherwise carried in [photo]. [links] follows the same optional-vs-explicit-empty split.
 */
data class ProfileFields(
    val rev: Long,
    val name: String? = null,
    val about: String? = null,
    val pronouns: String? = null,
    val timeZone: String? = null,
    val links: List<ProfileLink>? = null,
    val status: ProfileStatus? = null,
    val photo: ProfilePhoto? = null,
    val photoRemoved: Boolean = false,
    /** Optional `public` flag; null when the key is absent. */
    val public: Boolean? = null,
)

/**
 * Matches any ASCII control character, including DEL; a name containing one is discarded.
 */
private val CONTROL = Regex("[\\u0000-\\u001f\\u007f]")
/**
 * Accepts a first segment of letters and underscores followed by at most two slash-separated
 * segments, so "America/New_York" passes while "UTC+1" fails.
 */
private val ZONE = Regex("^[A-Za-z_]+(/[A-Za-z0-9_+-]+){0,2}$")

/**
 * Decode and validate a profile payload; returns null when it is malformed.
 *
 * @param sha256Hex SHA-256 of bytes → hex (used to verify the photo digest before accepting it).
 * @param decodeB64 Base64 → bytes, or null on malformed input (used to size-check / verify the photo).
 */
fun readProfile(
    text: String,
    sha256Hex: (ByteArray) -> String,
    decodeB64: (String) -> ByteArray?,
): ProfileFields? {
    // Both a parse error and a top-level value that is not an object yield null.
    val obj = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return null

    val v = obj["v"] as? JsonPrimitive
    // A missing version, or any version other than 1, rejects the whole payload.
    if (v == null || v.longOrNull != 1L) return null
    // `rev` must be a JSON number; kotlinx would also read a quoted number as a Long,
    // so string primitives are rejected explicitly.
    val rev = (obj["rev"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull ?: return null

    // Returns a field only when it is a JSON string of at most max characters; a number, boolean,
    // JSON null or overlong value all read as absent.
    fun str(k: String, max: Int): String? {
        val p = obj[k] as? JsonPrimitive ?: return null
        if (!p.isString) return null
        val s = p.contentOrNull ?: return null
        return if (s.length > max) null else s
    }

    // The raw value may be up to 200 characters, but after trimming it must be 1 to 64 long with
    // no control characters; "  Ann  " becomes "Ann", while a blank name is dropped.
    val name = str("name", 200)?.trim()
        ?.takeIf { it.isNotEmpty() && it.length <= 64 && !CONTROL.containsMatchIn(it) }
    val about = str("about", 280)
    val pronouns = str("pronouns", 32)
    val timeZone = str("timeZone", 64)?.takeIf { ZONE.matches(it) }

    // More than three entries drops the whole field; otherwise an entry is kept only if it is an
    // object with an https URL of at most 300 characters.
    val links = (obj["links"] as? JsonArray)
        ?.takeIf { it.size <= 3 }
        ?.mapNotNull { e ->
            val l = e as? JsonObject ?: return@mapNotNull null
            val url = (l["url"] as? JsonPrimitive)?.contentOrNull
                ?.takeIf { it.startsWith("https://") && it.length <= 300 } ?: return@mapNotNull null
            // An overlong label is dropped, but the link itself is kept.
            val label = (l["label"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.length <= 40 }
            ProfileLink(url, label)
        }

    // A status with missing text or text over 80 characters is dropped; until is kept only when it
    // reads as a Long.
    val status = (obj["status"] as? JsonObject)?.let { s ->
        val text = (s["text"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.length <= 80 } ?: return@let null
        ProfileStatus(text, (s["until"] as? JsonPrimitive)?.longOrNull)
    }

    val photoEl = obj["photo"]
    val photo = when {
        // Any non-object photo value is dropped rather than failing the whole profile.
        photoEl is JsonObject -> {
            val mime = (photoEl["mime"] as? JsonPrimitive)?.contentOrNull
            val data = (photoEl["data"] as? JsonPrimitive)?.contentOrNull
            val sha = (photoEl["sha256"] as? JsonPrimitive)?.contentOrNull
            // Only JPEG is accepted, and mime, data and sha256 must all be present.
            if (mime != "image/jpeg" || data == null || sha == null) {
                null
            } else {
                val bytes = decodeB64(data)
                // The decoded image must be at most 49152 bytes and hash to the declared digest;
                // the original Base64 text is stored, not the decoded bytes.
                if (bytes == null || bytes.size > 48 * 1024 || sha256Hex(bytes) != sha) null
                else ProfilePhoto(mime, data, sha)
            }
        }
        else -> null
    }

    // A value that is not a boolean reads as absent.
    val profilePublic = (obj["public"] as? JsonPrimitive)?.booleanOrNull

    // photoRemoved is true only for an explicit JSON null, so an absent key and a rejected photo
    // object both leave it false.
    return ProfileFields(
        rev = rev,
        name = name,
        about = about,
        pronouns = pronouns,
        timeZone = timeZone,
        // A present-but-empty array is kept as an explicit clear; a non-empty array whose entries were all invalid reads as absent.
        links = links?.takeIf { it.isNotEmpty() || (obj["links"] as? JsonArray)?.isEmpty() == true },
        status = status,
        photo = photo,
        photoRemoved = photoEl is JsonNull,
        public = profilePublic,
    )
}

/** Encode profile fields as a JSON payload. */
fun encodeProfile(p: ProfileFields): String {
    // Keys are written in insertion order, version and revision first; null fields are left out so
    // they decode as absent.
    val m = mutableMapOf<String, JsonElement>()
    m["v"] = JsonPrimitive(1)
    m["rev"] = JsonPrimitive(p.rev)
    p.name?.let { m["name"] = JsonPrimitive(it) }
    p.about?.let { m["about"] = JsonPrimitive(it) }
    p.pronouns?.let { m["pronouns"] = JsonPrimitive(it) }
    p.timeZone?.let { m["timeZone"] = JsonPrimitive(it) }
    p.links?.let { m["links"] = JsonArray(it.map { l -> JsonObject(buildMap { put("url", JsonPrimitive(l.url)); l.label?.let { put("label", JsonPrimitive(it)) } }) }) }
    p.status?.let { s -> m["status"] = JsonObject(buildMap { put("text", JsonPrimitive(s.text)); s.until?.let { put("until", JsonPrimitive(it)) } }) }
    when {
        // A photo takes precedence over photoRemoved, so when both are set the photo is sent.
        p.photo != null -> m["photo"] = JsonObject(
            mapOf("mime" to JsonPrimitive(p.photo.mime), "data" to JsonPrimitive(p.photo.data), "sha256" to JsonPrimitive(p.photo.sha256))
        )
        p.photoRemoved -> m["photo"] = JsonNull
    }
    p.public?.let { m["public"] = JsonPrimitive(it) }
    return JsonObject(m).toString()
}
