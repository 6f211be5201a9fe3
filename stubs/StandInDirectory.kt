/*
 * Stand-in for the directory server (the /v1 API that DirectoryApi calls), in memory: handles
 * with profiles, enrolments with their agent-side claim and SAS emoji, single-use invites and
 * joins, content-addressed blobs and photos, passkeys, device-link mailboxes, account rotation,
 * call tokens, ring tokens and rings, usage pings, problem reports, beta requests and /healthz.
 * Signed requests are checked the way DirectoryApi signs them: the personal signature over the
 * canonical request must recover to x-moria-address within five minutes of x-moria-timestamp. A
 * handle may only be claimed for an inbox that the signing address belongs to on the network.
 */
package im.moria.app.stubs

import com.sun.net.httpserver.HttpExchange
import im.moria.app.core.FileBox
import im.moria.app.core.host.jsonOf
import im.moria.app.core.host.str
import im.moria.app.core.net.randomHex
import im.moria.app.core.net.rotationMessage
import im.moria.app.core.net.sha256Hex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** How far a signed request's timestamp may be from the server's clock. */
private const val SIGNATURE_WINDOW_MS = 5 * 60_000L

/** The emoji an enrolment's SAS is drawn from. */
private val SAS_EMOJI = listOf("🐶", "🐱", "🦊", "🐻", "🐼", "🐨", "🐯", "🦁", "🐮", "🐷", "🐸", "🐵", "🐔", "🐧", "🐦", "🐙",
    "🦋", "🐢", "🐬", "🐳", "🌵", "🌻", "🍄", "🌙", "⭐", "🔥", "🍎", "🍋", "🍇", "🎈", "🎸", "🚀")

class StandInDirectory(private val network: StandInNetwork) {
    private class Handle(val handle: String, val inboxId: String, var owner: String, var profile: JsonObject? = null)
    private class Enrollment(val id: String, val token: String, val owner: String, val expiresAt: Long) {
        var status = "pending"
        var draft: JsonObject? = null
        var agent: String? = null
        var sas: List<String> = emptyList()
        var grant: JsonElement? = null
    }
    private class Invite(val id: String, val owner: String, val payload: String, val maxUses: Int) { var uses = 0 }
    private class Join(val id: String, val invite: Invite, val inboxId: String, val name: String?) { var done = false }
    private class Passkey(var owner: String, val locked: String, val label: String, val createdAt: Long)
    private class Link(val device: String, val readToken: String, val expiresAt: Long) { var box: String? = null; var used = false }

    private val handles = HashMap<String, Handle>()
    private val enrollments = LinkedHashMap<String, Enrollment>()
    private val invites = HashMap<String, Invite>()
    private val joins = ArrayList<Join>()
    private val blobs = HashMap<String, ByteArray>()
    private val passkeys = LinkedHashMap<String, Passkey>()
    private val links = HashMap<String, Link>()
    private val ringTokens = HashMap<String, String>()
    val rings = ArrayList<JsonObject>()
    val usage = ArrayList<JsonObject>()
    val reports = ArrayList<JsonObject>()
    val betaRequests = ArrayList<JsonObject>()

    /** The address that signed this request, or null when it isn't signed, or not validly. */
    private fun signer(x: HttpExchange, body: ByteArray, now: Long): String? {
        val h = x.requestHeaders
        val address = h.getFirst("x-moria-address")?.lowercase() ?: return null
        val ts = h.getFirst("x-moria-timestamp")?.toLongOrNull() ?: return null
        if (kotlin.math.abs(now - ts) > SIGNATURE_WINDOW_MS) return null
        val declared = h.getFirst("x-moria-content-sha256")
        val hash = if (declared != null) {
            if (FileBox.sha256Hex(body) != declared) return null
            sha256Hex(declared)
        } else sha256Hex(body.decodeToString())
        val path = x.requestURI.rawPath + (x.requestURI.rawQuery?.let { "?$it" } ?: "")
        val canonical = "moria api v1\n${x.requestMethod.uppercase()} $path\n$ts\n$hash"
        return address.takeIf { recoverSigner(canonical, h.getFirst("x-moria-signature") ?: "") == it }
    }

    private fun obj(vararg kv: Pair<String, Any?>) = JsonObject(kv.filter { it.second != null }.associate { it.first to jsonOf(it.second) })

    private fun sas(id: String, inbox: String): List<String> =
        sha256Hex("$id:$inbox").chunked(2).take(4).map { SAS_EMOJI[it.toInt(16) % SAS_EMOJI.size] }

    /** The directory's side of one HTTP request. */
    fun serve(x: HttpExchange) {
        val raw = x.requestBody.readBytes()
        val now = System.currentTimeMillis()
        val (code, out) = synchronized(this) {
            val me = signer(x, raw, now)
            val body = runCatching { Json.parseToJsonElement(raw.decodeToString()).jsonObject }.getOrNull() ?: JsonObject(emptyMap())
            val base = "http://${x.requestHeaders.getFirst("Host")}"
            val p = x.requestURI.path.trim('/').split('/')
            val signedOnly = me == null && x.requestHeaders.containsKey("x-moria-signature")
            if (signedOnly) 401 to obj("error" to "bad signature")
            else route(x.requestMethod, p, x.requestURI.rawQuery.orEmpty(), body, raw, me, base, now,
                x.requestHeaders.getFirst("x-moria-timestamp")?.toLongOrNull() ?: 0L)
        }
        if (out is ByteArray) {
            x.sendResponseHeaders(code, if (out.isEmpty()) -1 else out.size.toLong())
            x.responseBody.use { it.write(out) }
        } else reply(x, code, out as JsonElement?)
    }

    private fun route(method: String, p: List<String>, query: String, b: JsonObject, raw: ByteArray, me: String?, base: String, now: Long,
                      signedAt: Long): Pair<Int, Any?> {
        val unsigned = 401 to obj("error" to "sign this request")
        fun mine(owner: String) = me != null && owner == me
        return when {
            method == "GET" && p == listOf("healthz") -> 200 to obj("calls" to true)
            method == "POST" && p == listOf("v1", "usage") -> { usage += b; 204 to null }
            method == "POST" && p == listOf("v1", "reports") -> { reports += b; 204 to null }
            method == "POST" && p == listOf("v1", "beta") -> { betaRequests += b; 204 to null }

            // Handles and profiles.
            method == "POST" && p == listOf("v1", "handles") -> {
                val handle = b.str("handle") ?: ""; val inbox = b.str("inboxId") ?: ""
                when {
                    me == null -> unsigned
                    !handle.matches(Regex("[A-Za-z0-9_.-]{2,32}")) -> 400 to obj("error" to "bad handle")
                    network.inboxOf(me) != inbox -> 403 to obj("error" to "that inbox isn't yours")
                    handles[handle.lowercase()]?.let { it.inboxId != inbox } == true -> 409 to obj("error" to "taken")
                    else -> { handles[handle.lowercase()] = Handle(handle.lowercase(), inbox, me); 201 to obj("handle" to handle.lowercase()) }
                }
            }
            p.size == 3 && p[1] == "handles" -> {
                val h = handles[p[2].lowercase()]
                when (method) {
                    "GET" -> h?.let { 200 to obj("handle" to it.handle, "inboxId" to it.inboxId, "profile" to it.profile) } ?: (404 to null)
                    "DELETE" -> if (h == null) 404 to null else if (!mine(h.owner)) 403 to null else { handles.remove(h.handle); 200 to obj() }
                    "PATCH" -> if (h == null) 404 to null else if (!mine(h.owner)) 403 to null
                        else { h.profile = b["profile"] as? JsonObject; 200 to obj() }
                    else -> 405 to null
                }
            }
            method == "GET" && p == listOf("v1", "agents") -> {
                val q = java.net.URLDecoder.decode(query.substringAfter("q=", ""), "UTF-8").lowercase()
                200 to JsonArray(handles.values.filter { it.profile?.str("kind") == "agent" }
                    .filter { q.isEmpty() || q in it.handle || q in (it.profile?.toString()?.lowercase() ?: "") }
                    .map { obj("handle" to it.handle, "inboxId" to it.inboxId, "profile" to it.profile) })
            }
            method == "GET" && p.size == 4 && p[1] == "inboxes" && p[3] == "handle" ->
                handles.values.firstOrNull { it.inboxId == p[2] }?.let { 200 to obj("handle" to it.handle) } ?: (404 to null)

            // Enrolments: the owner makes a code, the agent side claims it, the owner decides.
            method == "POST" && p == listOf("v1", "enrollments") -> if (me == null) unsigned else {
                val e = Enrollment(randomHex(8), randomHex(12), me, now + 1000L * ((b.str("ttlSec")?.toLongOrNull() ?: 900).coerceIn(60, 3600)))
                enrollments[e.id] = e
                201 to obj("id" to e.id, "token" to e.token)
            }
            method == "POST" && p == listOf("v1", "enrollments", "claim") -> {
                val e = enrollments.values.firstOrNull { it.token == b.str("token") }
                val draft = b["profileDraft"] as? JsonObject
                val inbox = draft?.str("inboxId")
                when {
                    me == null -> unsigned
                    e == null || e.expiresAt < now -> 404 to obj("error" to "That code is unknown or expired.")
                    e.draft != null -> 409 to obj("error" to "That code was already used.")
                    inbox == null || network.inboxOf(me) != inbox -> 403 to obj("error" to "that inbox isn't yours")
                    else -> { e.draft = draft; e.agent = me; e.sas = sas(e.id, inbox); 200 to obj("id" to e.id, "sas" to e.sas) }
                }
            }
            method == "GET" && p == listOf("v1", "enrollments") -> if (me == null) unsigned else
                200 to JsonArray(enrollments.values.filter { mine(it.owner) && it.status == "pending" && it.draft != null && it.expiresAt >= now }
                    .map { obj("id" to it.id, "status" to it.status, "sas" to it.sas, "profileDraft" to it.draft) })
            p.size == 3 && p[1] == "enrollments" && method == "GET" -> {
                val e = enrollments[p[2]]
                if (e == null || !(mine(e.owner) || mine(e.agent ?: ""))) 404 to null else 200 to obj("id" to e.id, "status" to e.status, "grant" to e.grant)
            }
            p.size == 4 && p[1] == "enrollments" && p[3] == "decision" && method == "POST" -> {
                val e = enrollments[p[2]]
                when {
                    e == null || !mine(e.owner) -> 404 to null
                    e.status != "pending" -> 409 to obj("error" to "already decided")
                    else -> { e.status = if (b.str("decision") == "approve") "approved" else "denied"; e.grant = b["grant"]; 200 to obj("status" to e.status) }
                }
            }

            // Invites and joins.
            method == "POST" && p == listOf("v1", "invites") -> if (me == null) unsigned else {
                val i = Invite(randomHex(10), me, b.str("payload") ?: "", b.str("maxUses")?.toIntOrNull() ?: 1)
                invites[i.id] = i
                201 to obj("url" to "https://app.example/i/${i.id}")
            }
            p.size == 4 && p[1] == "invites" && p[3] == "redeem" && method == "POST" -> {
                val i = invites[p[2]]
                if (i == null || i.uses >= i.maxUses) 404 to obj("error" to "That invite is used up or unknown.")
                else {
                    i.uses++
                    joins += Join(randomHex(8), i, b.str("inboxId") ?: "", b.str("name"))
                    200 to obj("payload" to i.payload)
                }
            }
            method == "GET" && p == listOf("v1", "joins") -> if (me == null) unsigned else
                200 to JsonArray(joins.filter { mine(it.invite.owner) && !it.done }
                    .map { obj("id" to it.id, "inviteId" to it.invite.id, "inboxId" to it.inboxId, "name" to it.name, "payload" to it.invite.payload) })
            p.size == 4 && p[1] == "joins" && p[3] == "done" && method == "POST" ->
                joins.firstOrNull { it.id == p[2] && mine(it.invite.owner) }?.let { it.done = true; 200 to obj() } ?: (404 to null)

            // Blobs and photos, stored under their hash.
            method == "POST" && p.size == 2 && p[1] in setOf("blobs", "photos") -> if (me == null) unsigned else {
                val id = FileBox.sha256Hex(raw)
                blobs[id] = raw
                201 to obj("url" to "$base/v1/${p[1]}/$id", "size" to raw.size)
            }
            method == "GET" && p.size == 3 && p[1] in setOf("blobs", "photos") -> blobs[p[2]]?.let { 200 to it } ?: (404 to null)

            // Passkeys.
            method == "POST" && p == listOf("v1", "passkeys") -> if (me == null) unsigned else {
                passkeys[b.str("credentialId") ?: ""] = Passkey(me, b.str("locked") ?: "", (b.str("label") ?: "Passkey").take(64), now)
                201 to obj()
            }
            method == "POST" && p == listOf("v1", "passkeys", "lookup") ->
                passkeys[b.str("credentialId")]?.let { 200 to obj("locked" to it.locked) } ?: (404 to null)
            method == "GET" && p == listOf("v1", "passkeys") -> if (me == null) unsigned else
                200 to JsonArray(passkeys.filter { mine(it.value.owner) }.map { (id, k) -> obj("credentialId" to id, "label" to k.label, "createdAt" to k.createdAt) })
            method == "DELETE" && p.size == 3 && p[1] == "passkeys" ->
                if (passkeys[p[2]]?.let { mine(it.owner) } == true) { passkeys.remove(p[2]); 200 to obj() } else 404 to null

            // Account rotation: the new key signs over old, new and the request's timestamp.
            method == "POST" && p == listOf("v1", "account", "rotate") -> {
                val newAddress = b.str("newAddress")?.lowercase() ?: ""
                when {
                    me == null -> unsigned
                    recoverSigner(rotationMessage(me, newAddress, signedAt), b.str("signature") ?: "") != newAddress ->
                        403 to obj("error" to "the new key didn't sign this")
                    else -> {
                        val moved = handles.values.filter { it.owner == me }.onEach { it.owner = newAddress }.size
                        val dropped = passkeys.entries.filter { it.value.owner == me }.map { it.key }.onEach { passkeys.remove(it) }.size
                        200 to obj("handles" to moved, "passkeysRemoved" to dropped)
                    }
                }
            }

            // Device-link mailboxes.
            method == "POST" && p == listOf("v1", "links") -> {
                val id = randomHex(8)
                val l = Link((b.str("device") ?: "").take(64), randomHex(16), now + 10 * 60_000L)
                links[id] = l
                201 to obj("id" to id, "readToken" to l.readToken, "expiresAt" to l.expiresAt)
            }
            p.size >= 3 && p[1] == "links" -> {
                val l = links[p[2]]?.takeIf { it.expiresAt >= now }
                when {
                    l == null -> 404 to null
                    method == "GET" && p.size == 3 -> 200 to obj("device" to l.device, "used" to l.used)
                    method == "POST" && p.getOrNull(3) == "box" -> if (l.used || l.box != null) 409 to null else { l.box = b.str("box"); 204 to null }
                    method == "POST" && p.getOrNull(3) == "take" -> when {
                        b.str("token") != l.readToken -> 403 to null
                        l.box == null -> 202 to obj()
                        else -> { l.used = true; links.remove(p[2]); 200 to obj("box" to l.box) }
                    }
                    else -> 405 to null
                }
            }

            // Calls: tokens for a room, ring tokens and rings.
            method == "POST" && p == listOf("v1", "calls", "token") -> if (me == null) unsigned else
                200 to obj("url" to "$base/rooms/${b.str("callId")}", "token" to sha256Hex("$me:${b.str("callId")}:${randomHex(8)}"))
            method == "POST" && p == listOf("v1", "calls", "voip-token") -> if (me == null) unsigned else { ringTokens[b.str("token") ?: ""] = me; 200 to obj() }
            method == "DELETE" && p.size == 4 && p[2] == "voip-token" ->
                if (ringTokens[p[3]]?.let(::mine) == true) { ringTokens.remove(p[3]); 200 to obj() } else 404 to null
            method == "POST" && p == listOf("v1", "calls", "ring") -> if (me == null) unsigned else { rings += b; 202 to obj() }

            else -> 404 to obj("error" to "no such route")
        }
    }
}
