/*
 * Wraps the directory's HTTP API in suspend methods that each build a JSON body, send it through
 * the private call helper and turn the status and parsed JSON into a plain value, a boolean, a
 * list or null. call joins the path to the base url, always sets a JSON content type and, for
 * signed requests, adds the transport's address, a timestamp and a personal signature over a
 * canonical string of method, path, timestamp and body hash. The blob and photo uploads skip call
 * and send raw bytes through httpBytes with the same signing headers, but they hash the declared
 * content hash instead of a body. Most methods map a non-success status to false, null or an empty
 * list, while a success reply that lacks a required field throws. Only callToken turns failures
 * into a CallServerException.
 *
 * Builds the newline-joined text signed for a key rotation, lowercasing both keys so their case
 * never changes it, and wraps a sha256 hex helper.
 */
package im.moria.app.core.net

import im.moria.app.core.CALLS_OFF
import im.moria.app.core.CALL_SERVER_UNREACHABLE
import im.moria.app.core.CallServerException
import im.moria.app.core.CallToken
import im.moria.app.core.FileBox
import im.moria.app.protocol.ProfileFields
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * HTTP 503 - service unavailable.
 */
private const val HTTP_UNAVAILABLE = 503

/**
 * HTTP 202 - accepted.
 */
private const val HTTP_ACCEPTED = 202

/** HTTP 429 - rate limited. */
private const val HTTP_TOO_MANY = 429

/** The message signed to rotate an account from key [from] to key [to] at time [ts]. */
fun rotationMessage(from: String, to: String, ts: Long): String =
    "moria account rotate v1\n${from.lowercase()}\n${to.lowercase()}\n$ts"

/** sha256 hex of [b], via [FileBox.sha256Hex]. */
internal fun sha256Hex(b: ByteArray): String = FileBox.sha256Hex(b)

/**
 * Client for the directory's /v1 API: handles, profiles, enrollments, invites, attachment blobs,
 * passkeys, device links and calls. Signed requests carry the address, a timestamp and a personal
 * signature over a canonical form of the request.
 */
class DirectoryApi(
    private val baseUrl: String,
    private val transport: NetTransport,
    /** Performs the HTTP request; injectable. */
    private val http: suspend (method: String, url: String, headers: Map<String, String>, body: String?) -> HttpResponse =
        ::defaultHttp,
) {
    /** A published directory profile. */
    class Profile(
        val bio: String?,
        val kind: String?,
        val dm: String?,
        val handle: String? = null,
        val inboxId: String? = null,
        val skills: List<String> = emptyList(),
    )

    /** Claim [handle] for [inboxId]; true on any 2xx. */
    suspend fun claimHandle(
        handle: String,
        inboxId: String,
    ): Boolean {
        /**
         * The handle is sent exactly as given, with no lowercasing, in a signed request that
         * carries the caller's address.
         */
        val body = buildJsonObject { put("handle", handle); put("inboxId", inboxId) }
        val (status, _) = call("POST", "/v1/handles", body.toString(), signed = true)
        return status in 200..299
    }

    /** The public agent directory, filtered by [query]. Unsigned. */
    suspend fun publicAgents(query: String): List<Profile> {
        // The query is trimmed and cut to 40 characters, and only spaces are percent-encoded; for
        // example "  chess bot " becomes q=chess%20bot.
        val path = "/v1/agents?q=${query.trim().take(40).replace(" ", "%20")}"
        val (status, body) = call("GET", path)
        if (status != 200) return emptyList()
        // A 200 whose body is not a JSON array, including an empty or unparseable body that call
        // hands back as null, yields an empty list.
        val arr = body as? JsonArray ?: return emptyList()
        // Every element must be a JSON object or jsonObject throws. handle and inboxId are read
        // from the top level, and the other fields from the nested profile.
        return arr.map {
            val o = it.jsonObject
            val profile = o["profile"] as? JsonObject
            // mapNotNull drops JSON null entries from skills; a missing or non-array skills field
            // gives an empty list.
            Profile(
                bio = profile?.get("bio")?.jsonPrimitive?.contentOrNull,
                kind = profile?.get("kind")?.jsonPrimitive?.contentOrNull,
                dm = profile?.get("dm")?.jsonPrimitive?.contentOrNull,
                handle = o["handle"]?.jsonPrimitive?.contentOrNull,
                inboxId = o["inboxId"]?.jsonPrimitive?.contentOrNull,
                skills =
                    (profile?.get("skills") as? JsonArray)?.mapNotNull { s ->
                        s.jsonPrimitive.contentOrNull
                    } ?: emptyList(),
            )
        }
    }

    /** Release a claimed handle; true on any 2xx. */
    suspend fun releaseHandle(handle: String): Boolean {
        // The handle is lowercased so that mixed-case input reaches the same path as
        // resolveHandle, profileOf and lookup.
        val h = handle.lowercase()
        val (status, _) = call("DELETE", "/v1/handles/$h", signed = true)
        return status in 200..299
    }

    /** Resolve a @handle to its inbox id, or null when unknown. */
    suspend fun resolveHandle(handle: String): String? {
        val h = handle.lowercase()
        val (status, body) = call("GET", "/v1/handles/$h")
        // Returns null for any non-200 status, an empty body or a reply without an inboxId.
        return if (status == 200) body?.jsonObject?.get("inboxId")?.jsonPrimitive?.contentOrNull else null
    }

    /** A handle's published profile, or null. */
    suspend fun profileOf(handle: String): Profile? {
        val h = handle.lowercase()
        // This is the same endpoint that resolveHandle and lookup use, but only the nested profile
        // object is read here.
        val (status, body) = call("GET", "/v1/handles/$h")
        if (status != 200) return null
        val p = body?.jsonObject?.get("profile") as? JsonObject ?: return null
        // handle and inboxId keep their null defaults in this Profile.
        return Profile(
            bio = p["bio"]?.jsonPrimitive?.contentOrNull,
            kind = p["kind"]?.jsonPrimitive?.contentOrNull,
            dm = p["dm"]?.jsonPrimitive?.contentOrNull,
            skills =
                (p["skills"] as? JsonArray)?.mapNotNull { s -> s.jsonPrimitive.contentOrNull }
                    ?: emptyList(),
        )
    }

    /**
     * Result of lookup. handle is the lowercased input, and card is read from inside the profile
     * object, so it is null whenever the profile is absent.
     */
    class HandleInfo(
        val handle: String,
        val inboxId: String,
        val profile: Profile?,
        val card: JsonObject?,
    )

    /** Inbox, profile and card of a handle in one round trip, or null. */
    suspend fun lookup(handle: String): HandleInfo? {
        val h = handle.lowercase()
        val (status, body) = call("GET", "/v1/handles/$h")
        if (status != 200) return null
        val obj = body as? JsonObject ?: return null
        /**
         * A 200 reply without an inboxId is treated as an unknown handle.
         */
        val inbox = obj["inboxId"]?.jsonPrimitive?.contentOrNull ?: return null
        val p = obj["profile"] as? JsonObject
        val profile =
            p?.let {
                Profile(
                    bio = it["bio"]?.jsonPrimitive?.contentOrNull,
                    kind = it["kind"]?.jsonPrimitive?.contentOrNull,
                    dm = it["dm"]?.jsonPrimitive?.contentOrNull,
                    skills =
                        (it["skills"] as? JsonArray)?.mapNotNull { s ->
                            s.jsonPrimitive.contentOrNull
                        } ?: emptyList(),
                )
            }
        /**
         * Both the profile and the card come from the same nested object p.
         */
        return HandleInfo(
            handle.lowercase(),
            inbox,
            profile,
            p?.get("card") as? JsonObject,
        )
    }

    /** Reverse lookup: inbox → claimed handle, or null. */
    suspend fun handleOf(inboxId: String): String? {
        // The inbox id is placed into the path unchanged.
        val (status, body) = call("GET", "/v1/inboxes/$inboxId/handle")
        return if (status == 200) body?.jsonObject?.get("handle")?.jsonPrimitive?.contentOrNull else null
    }

    /** Create an enrollment request; returns its id and token, or null. */
    suspend fun createEnrollment(projectTag: String): Pair<String, String>? {
        // Asks for an enrollment that lives 900 seconds.
        val body = buildJsonObject { put("projectTag", projectTag); put("ttlSec", 900) }
        val (status, res) = call("POST", "/v1/enrollments", body.toString(), signed = true)
        // Only 201 counts as created, so a 200 reply also gives null.
        if (status != 201) return null
        // On a 201 reply, a missing body, id or token throws instead of returning null.
        val obj = res!!.jsonObject
        return obj["id"]!!.jsonPrimitive.content to obj["token"]!!.jsonPrimitive.content
    }

    /**
     * One pending enrollment. The fields after sas come from profileDraft and are all null when
     * the draft is missing.
     */
    class Enrollment(
        val id: String,
        val status: String,
        val sas: List<String>,
        val name: String?,
        val runtime: String?,
        val model: String?,
        val inboxId: String?,
        val egress: String?,
        val host: String?,
        val bio: String? = null,
    )

    /** Pending enrollments, each with its SAS and profile draft. */
    suspend fun pendingEnrollments(): List<Enrollment> {
        val (status, body) = call("GET", "/v1/enrollments?status=pending", signed = true)
        if (status != 200) return emptyList()
        /**
         * An empty, unparseable or non-array body gives an empty list.
         */
        val arr = body as? JsonArray ?: return emptyList()
        return arr.map {
            val o = it.jsonObject
            val d = o["profileDraft"] as? JsonObject
            // id and status are required and throw when absent. sas keeps the server's order and
            // is empty when missing.
            Enrollment(
                id = o["id"]!!.jsonPrimitive.content,
                status = o["status"]!!.jsonPrimitive.content,
                sas = (o["sas"] as? JsonArray)?.map { s -> s.jsonPrimitive.content } ?: emptyList(),
                name = draftString(d, "name"),
                runtime = draftString(d, "runtime"),
                model = draftString(d, "model"),
                inboxId = draftString(d, "inboxId"),
                egress = draftString(d, "egress"),
                host = draftString(d, "host"),
                bio = draftString(d, "bio"),
            )
        }
    }

    /** Post the decision on an enrollment together with its grant; true on any 2xx. */
    suspend fun decide(
        id: String,
        decision: String,
        groups: List<String>,
        operator: String,
        card: JsonObject? = null,
    ): Boolean {
        val body =
            buildJsonObject {
                // The decision string is passed through to the server unchecked.
                put("decision", decision)
                put(
                    "grant",
                    buildJsonObject {
                        put("groups", JsonArray(groups.map { g -> JsonPrimitive(g) }))
                        // commandsFrom is always "owner", whatever the caller passes.
                        put("commandsFrom", "owner")
                        put("operator", operator)
                        // card is left out of the grant entirely, not sent as null, when none is
                        // given.
                        if (card != null) put("card", card)
                    },
                )
            }
        val (status, _) =
            call("POST", "/v1/enrollments/$id/decision", body.toString(), signed = true)
        return status in 200..299
    }

    /** Create a single-use join invite. Returns the link. */
    suspend fun createInvite(payload: String): String? {
        // maxUses 1 is what makes the invite single-use.
        val body = buildJsonObject { put("payload", payload); put("maxUses", 1) }
        val (status, res) = call("POST", "/v1/invites", body.toString(), signed = true)
        if (status != 201) return null
        // A 201 reply without a JSON body or a url throws.
        return res!!.jsonObject["url"]!!.jsonPrimitive.content
    }

    /** Redeem an invite; returns the invite's payload, or null. */
    suspend fun redeemInvite(
        id: String,
        inboxId: String,
        name: String,
    ): String? {
        val body = buildJsonObject { put("inboxId", inboxId); put("name", name) }
        // The request is unsigned; the joiner is named only by the inboxId and name in the body.
        val (status, res) = call("POST", "/v1/invites/$id/redeem", body.toString())
        return if (status == 200) res?.jsonObject?.get("payload")?.jsonPrimitive?.contentOrNull else null
    }

    /** A pending join on an invite, with its payload. */
    class Join(
        val id: String,
        val inviteId: String,
        val inboxId: String,
        val name: String?,
        val payload: String,
    )

    /**
     * Signed list of pending joins. A missing inviteId becomes an empty string, while a missing
     * id, inboxId or payload throws.
     */
    suspend fun pendingJoins(): List<Join> {
        val (status, body) = call("GET", "/v1/joins?status=pending", signed = true)
        if (status != 200) return emptyList()
        val arr = body as? JsonArray ?: return emptyList()
        return arr.map {
            val o = it.jsonObject
            Join(
                id = o["id"]!!.jsonPrimitive.content,
                inviteId = o["inviteId"]?.jsonPrimitive?.contentOrNull ?: "",
                inboxId = o["inboxId"]!!.jsonPrimitive.content,
                name = o["name"]?.jsonPrimitive?.contentOrNull,
                payload = o["payload"]!!.jsonPrimitive.content,
            )
        }
    }

    /** Mark a join as done; true on any 2xx. */
    suspend fun finishJoin(id: String): Boolean {
        // The request has no body, yet call still sends the JSON content type.
        val (status, _) = call("POST", "/v1/joins/$id/done", signed = true)
        return status in 200..299
    }

    /** An uploaded attachment blob. */
    class Uploaded(
        val url: String,
        val size: Long,
    )

    /**
     * Uploads bytes the caller has already encrypted, together with the caller's hex hash of them.
     * Unlike uploadPhoto, errors from httpBytes are not caught here and reach the caller.
     */
    suspend fun uploadBlob(
        cipher: ByteArray,
        shaHex: String,
    ): Uploaded? {
        /**
         * The same timestamp must go into both the canonical string and the x-moria-timestamp
         * header.
         */
        val ts = currentTimeMillis()
        // The declared hash is itself signed.
        val canonical = "moria api v1\nPOST /v1/blobs\n$ts\n${sha256Hex(shaHex)}"
        val sig = await { transport.signPersonal(canonical, it) }
        val res =
            httpBytes(
                "POST",
                "${baseUrl.trimEnd('/')}/v1/blobs",
                mapOf(
                    "content-type" to "application/octet-stream",
                    "x-moria-content-sha256" to shaHex,
                    "x-moria-address" to transport.address(),
                    "x-moria-timestamp" to ts.toString(),
                    "x-moria-signature" to sig,
                ),
                cipher,
            )
        /**
         * Only 201 counts as success.
         */
        if (res.status != 201) return null
        val obj = runCatching { Json.parseToJsonElement(res.body.decodeToString()).jsonObject }.getOrNull() ?: return null
        return Uploaded(
            obj["url"]!!.jsonPrimitive.content,
            obj["size"]?.jsonPrimitive?.content?.toLongOrNull() ?: cipher.size.toLong(),
        )
    }

    /** Fetch a sealed blob; only urls under this directory's /v1/blobs/ are fetched. */
    suspend fun downloadBlob(url: String): ByteArray? {
        // The base url's trailing slash is trimmed before the prefix is built, so a base url with
        // or without a slash yields the same single-slash prefix.
        if (!url.startsWith("${baseUrl.trimEnd('/')}/v1/blobs/")) return null
        // The fetch is unsigned. Any thrown error or non-200 status gives null.
        return runCatching { httpBytes("GET", url, emptyMap(), null) }
            .getOrNull()
            ?.takeIf { it.status == 200 }
            ?.body
    }

    /** Upload a JPEG as a signed directory photo. Returns the url and the photo's hash. */
    suspend fun uploadPhoto(jpeg: ByteArray): Pair<String, String>? {
        // The hash from sha256Hex is sent as the content header and returned as the pair's
        // second item, and its sha256Hex fills the canonical body line.
        val sha = sha256Hex(jpeg)
        val ts = currentTimeMillis()
        val canonical = "moria api v1\nPOST /v1/photos\n$ts\n${sha256Hex(sha)}"
        val sig = await { transport.signPersonal(canonical, it) }
        // Any error from the request gives null here instead of propagating.
        val res = runCatching {
            httpBytes(
                "POST", "${baseUrl.trimEnd('/')}/v1/photos",
                mapOf(
                    "content-type" to "image/jpeg",
                    "x-moria-content-sha256" to sha,
                    "x-moria-address" to transport.address(),
                    "x-moria-timestamp" to ts.toString(),
                    "x-moria-signature" to sig,
                ),
                jpeg,
            )
        }.getOrNull() ?: return null
        if (res.status != 201) return null
        val obj = runCatching { Json.parseToJsonElement(res.body.decodeToString()).jsonObject }.getOrNull() ?: return null
        // A 201 reply without a url throws.
        return obj["url"]!!.jsonPrimitive.content to sha
    }

    /**
     * Publish the person profile for a handle; [photo] is the photo's url and sha256 and is only
     * sent together with [f].
     */
    suspend fun setPersonProfile(
        handle: String,
        f: ProfileFields?,
        photo: Pair<String, String>?,
    ): Boolean {
        // kind is always "person". When f is null the profile holds only kind, and photo is
        // dropped even if it was given.
        val profile =
            buildJsonObject {
                put("kind", "person")
                if (f != null) {
                    f.name?.let { put("name", it) }
                    f.about?.let { put("about", it) }
                    f.pronouns?.let { put("pronouns", it) }
                    f.timeZone?.let { put("timeZone", it) }
                    // An empty links list is left out, just like a null one.
                    f.links?.takeIf { it.isNotEmpty() }?.let {
                        put("links", JsonArray(it.map { l -> buildJsonObject { put("url", l.url); l.label?.let { lb -> put("label", lb) } } }))
                    }
                    // until is added only when present, so a status may carry text alone.
                    f.status?.let { s -> put("status", buildJsonObject { put("text", s.text); s.until?.let { u -> put("until", u) } }) }
                    photo?.let { p -> put("photo", buildJsonObject { put("url", p.first); put("sha256", p.second) }) }
                }
            }
        val h = handle.lowercase()
        val body = buildJsonObject { put("profile", profile) }
        // The profile is wrapped as {"profile": ...} and sent with a signed PATCH to the
        // lowercased handle.
        val (status, _) = call("PATCH", "/v1/handles/$h", body.toString(), signed = true)
        return status in 200..299
    }

    /** Register a passkey's credential id with the locked value it unlocks; true on 201. */
    suspend fun savePasskey(
        credentialId: String,
        locked: String,
        label: String,
    ): Boolean {
        val body =
            buildJsonObject {
                put("credentialId", credentialId)
                put("locked", locked)
                // The label is cut to at most 64 characters.
                put("label", label.take(64))
            }
        val (status, _) = call("POST", "/v1/passkeys", body.toString(), signed = true)
        // Only 201 counts as success; any other 2xx gives false.
        return status == 201
    }

    /** The locked value registered for a credential id, or null. Unsigned. */
    suspend fun lookupPasskey(credentialId: String): String? {
        val body = buildJsonObject { put("credentialId", credentialId) }
        // The lookup is unsigned and sends the credential id in a POST body instead of the path.
        val (status, res) = call("POST", "/v1/passkeys/lookup", body.toString())
        if (status != 200) return null
        return (res as? JsonObject)?.get("locked")?.jsonPrimitive?.contentOrNull
    }

    class SavedPasskey(
        val credentialId: String,
        val label: String,
        val createdAt: Long,
    )

    /** The caller's saved passkeys; entries that aren't objects are skipped. */
    suspend fun passkeys(): List<SavedPasskey> {
        val (status, body) = call("GET", "/v1/passkeys", signed = true)
        if (status != 200) return emptyList()
        /**
         * A non-array body is treated as an empty list.
         */
        return ((body as? JsonArray) ?: emptyList()).mapNotNull { e ->
            (e as? JsonObject)?.let {
                // A missing credentialId throws. The label defaults to "Passkey", and createdAt
                // defaults to 0 when it is missing or not numeric.
                SavedPasskey(
                    it["credentialId"]!!.jsonPrimitive.content,
                    it["label"]?.jsonPrimitive?.contentOrNull ?: "Passkey",
                    it["createdAt"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L,
                )
            }
        }
    }

    /** Delete one of the caller's passkeys; true on any 2xx. */
    suspend fun deletePasskey(credentialId: String): Boolean {
        // The credential id is placed into the path unchanged.
        val (status, _) = call("DELETE", "/v1/passkeys/$credentialId", signed = true)
        return status in 200..299
    }

    /**
     * Counts reported by the rotation; each is 0 when the reply lacks it.
     */
    class Rotated(
        val handles: Int,
        val passkeysRemoved: Int,
    )

    /**
     * Rotate the caller's account to [newAddress]. [signWithNewKey] signs the rotation message with
     * the NEW key; the request itself is signed with the current one.
     */
    suspend fun rotateAccount(
        newAddress: String,
        signWithNewKey: suspend (message: String) -> String,
    ): Rotated? {
        /**
         * This ts is also passed to call, so the request's timestamp header matches the one inside
         * the rotation message.
         */
        val ts = currentTimeMillis()
        /**
         * Both addresses are lowercased before the message is built, so the signed message and the
         * newAddress field agree.
         */
        val old = transport.address().lowercase()
        val newLc = newAddress.lowercase()
        /**
         * The new key signs first. If signWithNewKey throws, no request is sent.
         */
        val newSig = signWithNewKey(rotationMessage(old, newLc, ts))
        val body =
            buildJsonObject {
                put("newAddress", newLc)
                put("signature", newSig)
            }
        val (status, res) =
            call("POST", "/v1/account/rotate", body.toString(), signed = true, ts = ts)
        if (status != 200) return null
        val o = res as? JsonObject
        /**
         * If the body is not an object, o is null and both counts are 0.
         */
        return Rotated(intField(o, "handles"), intField(o, "passkeysRemoved"))
    }

    /**
     * Null when the draft is absent, the key is missing or the value is JSON null. A nested object
     * or array under the key throws.
     */
    private fun draftString(
        d: JsonObject?,
        k: String,
    ): String? = d?.get(k)?.jsonPrimitive?.contentOrNull

    /**
     * Parses the primitive's text as an Int and falls back to 0. For example "3" gives 3, while
     * "3.0" or a missing key gives 0.
     */
    private fun intField(
        o: JsonObject?,
        k: String,
    ): Int = o?.get(k)?.jsonPrimitive?.content?.toIntOrNull() ?: 0

    /* ── Device link ──────────────────────────────────────────────────────────────────────
     * A short-lived mailbox on the directory for moving an account to another device: the
     * endpoints carry an opaque box and a read-token, and none of them are signed. */

    /** A created link room: its id plus its read-token. */
    class LinkCreated(
        val id: String,
        val readToken: String,
        val expiresAt: Long,
    )

    /** Open a new link room for the linking device's device string. POST /v1/links, unsigned. */
    suspend fun createLink(device: String): LinkCreated? {
        /**
         * The device string is cut to at most 64 characters.
         */
        val body = buildJsonObject { put("device", device.take(64)) }
        val (status, res) = call("POST", "/v1/links", body.toString())
        /**
         * Both a 201 status and an object body are required.
         */
        if (status != 201 || res !is JsonObject) return null
        return LinkCreated(
            res["id"]!!.jsonPrimitive.content,
            res["readToken"]!!.jsonPrimitive.content,
            res["expiresAt"]!!.jsonPrimitive.content.toLong(),
        )
    }

    /** The device string of a link room, or null when it is used or unavailable. */
    suspend fun linkDevice(id: String): String? {
        val (status, res) = call("GET", "/v1/links/$id")
        if (status != 200) return null
        // used counts only when its primitive text is exactly "true". A missing field means
        // unused.
        val used = ((res as? JsonObject)?.get("used")?.jsonPrimitive?.content == "true")
        if (used) return null
        // The cast cannot fail at this point for an object reply; device may still be absent,
        // which gives null.
        return (res as JsonObject)["device"]?.jsonPrimitive?.contentOrNull
    }

    /** Park the sealed account box in a link room. POST /v1/links/:id/box, true on 204. */
    suspend fun putLinkBox(id: String, box: String): Boolean {
        val body = buildJsonObject { put("box", box) }
        val (status, _) = call("POST", "/v1/links/$id/box", body.toString())
        // Only 204 counts as success.
        return status == 204
    }

    /** Outcome of taking a link: the sealed box, still pending, or gone. */
    sealed interface Taken {
        /**
         * Carries the sealed box string exactly as the server returned it.
         */
        class Box(val box: String) : Taken
        /**
         * The server answered 202.
         */
        object Pending : Taken
        /**
         * Every other outcome, including a 200 reply without a box.
         */
        object Gone : Taken
    }

    /** Pull the sealed account box with the read-token. POST /v1/links/:id/take. */
    suspend fun takeLink(id: String, token: String): Taken {
        val body = buildJsonObject { put("token", token) }
        val (status, res) = call("POST", "/v1/links/$id/take", body.toString())
        return when (status) {
            200 -> {
                val box = (res as? JsonObject)?.get("box")?.jsonPrimitive?.contentOrNull
                // A 200 reply without a box is reported as Gone, not Pending.
                if (box != null) Taken.Box(box) else Taken.Gone
            }
            // 202 is the only status that maps to Pending; any other non-200 status falls to Gone.
            HTTP_ACCEPTED -> Taken.Pending
            else -> Taken.Gone
        }
    }

    /* ── Calls ────────────────────────────────────────────────────────────────────────────
     * Call tokens, VoIP push tokens and rings; all signed except the /healthz probe. */

    /**
     * Fetch the call server url and token for [callId]. Throws [CallServerException] with a
     * user-facing message when the request fails or the answer is incomplete.
     */
    suspend fun callToken(callId: String): CallToken {
        val (status, res) =
            runCatching {
                val body = buildJsonObject { put("callId", callId) }
                call("POST", "/v1/calls/token", body.toString(), signed = true)
            }.getOrElse {
                throw CallServerException(CALL_SERVER_UNREACHABLE)
            }
        // An empty or non-object reply leaves url and token null.
        val obj = res as? JsonObject
        val url = obj?.get("url")?.jsonPrimitive?.contentOrNull
        val token = obj?.get("token")?.jsonPrimitive?.contentOrNull
        // All three conditions are needed. For example, a 200 reply without a token falls through
        // to the else message below.
        if (status == 200 && url != null && token != null) return CallToken(url, token)
        throw CallServerException(
            when (status) {
                // Only 429 and 503 get their own messages.
                HTTP_TOO_MANY -> "Too many calls from this account just now. Try again in a while."
                HTTP_UNAVAILABLE -> CALLS_OFF
                else -> CALL_SERVER_UNREACHABLE
            },
        )
    }

    /** Register this device's VoIP push token for the caller's account; true on any 2xx. */
    suspend fun registerRingToken(token: String, env: String): Boolean {
        // env is passed through unchecked alongside the token.
        val body = buildJsonObject { put("token", token); put("env", env) }
        val (status, _) = call("POST", "/v1/calls/voip-token", body.toString(), signed = true)
        return status in 200..299
    }

    /** Remove a registered VoIP push token; true on any 2xx. */
    suspend fun forgetRingToken(token: String): Boolean {
        // The token is placed into the path unchanged.
        val (status, _) = call("DELETE", "/v1/calls/voip-token/$token", signed = true)
        return status in 200..299
    }

    /** Ring the [to] callees for [callId]; true when the server accepts it (202). */
    suspend fun ring(callId: String, media: String, to: List<String>): Boolean {
        val body =
            buildJsonObject {
                put("callId", callId)
                put("media", media)
                // Callees are sent as a JSON array of strings in the caller's order.
                put("to", JsonArray(to.map { JsonPrimitive(it) }))
            }
        val (status, _) = call("POST", "/v1/calls/ring", body.toString(), signed = true)
        // Only 202 counts as accepted, so a 200 reply gives false.
        return status == HTTP_ACCEPTED
    }

    /** Whether this server offers calls: GET /healthz → `{calls:bool}`. Unsigned; false on any error. */
    suspend fun callsAvailable(): Boolean =
        runCatching {
            val (status, body) = call("GET", "/healthz")
            // Only a 200 object whose calls field has the text "true" gives true. A missing field,
            // any other value or an empty body gives false.
            if (status == 200) (body as? JsonObject)?.get("calls")?.jsonPrimitive?.contentOrNull == "true" else false
        }.getOrDefault(false)

    /**
     * Shared request path for every JSON endpoint. It returns the raw status with the parsed body
     * and leaves all interpretation to the caller; errors from http or signing propagate. ts
     * defaults to the current time, and rotateAccount overrides it.
     */
    private suspend fun call(
        method: String,
        path: String,
        body: String? = null,
        signed: Boolean = false,
        ts: Long = currentTimeMillis(),
    ): Pair<Int, JsonElement?> {
        // A body-less request hashes the empty string, so signed GET and DELETE requests still
        // fill the body line.
        val raw = body ?: ""
        val headers = HashMap<String, String>()
        // The JSON content type is set on every request, including requests without a body.
        headers["content-type"] = "application/json"
        if (signed) {
            // The method is uppercased and the path includes any query string. For example,
            // pendingJoins signs "moria api v1", then "GET /v1/joins?status=pending", then ts,
            // then the body hash, joined by newlines.
            val canonical = "moria api v1\n${method.uppercase()} $path\n$ts\n${sha256Hex(raw)}"
            headers["x-moria-address"] = transport.address()
            headers["x-moria-timestamp"] = ts.toString()
            // The signature comes from the transport through await's callback, after the address
            // is set.
            headers["x-moria-signature"] = await { transport.signPersonal(canonical, it) }
        }
        // trimEnd keeps a base url with a trailing slash from producing a double slash before the
        // path.
        val res = http(method, "${baseUrl.trimEnd('/')}$path", headers, body)
        val parsed =
            if (res.body.isBlank()) {
                null
            } else {
                runCatching { Json.parseToJsonElement(res.body) }.getOrNull()
            }
        // The status is returned even when the body could not be parsed.
        return res.status to parsed
    }
}
