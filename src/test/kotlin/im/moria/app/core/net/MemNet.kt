/*
 * Provides in-memory fakes for the messaging network and the directory service, so core tests need
 * no real servers. MemNet holds the groups, stored messages and the key-to-inbox map that several
 * MemTransport instances share, each standing for one installation. A send stamps the message,
 * stores it and pushes it to the live stream of every member inbox. MemDirectory answers the
 * directory routes from hash maps through its http function and serves blobs from a real loopback
 * HTTP server, so the blob URLs it returns can be fetched over the network. Locking the MemNet
 * instance guards its shared state.
 */
package im.moria.app.core.net

import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.InetSocketAddress

/** One in-memory messaging network that several test transports share. */
class MemNet {
    /**
     * Keyed by group id; insertion order keeps listGroups in creation order.
     */
    val groups = LinkedHashMap<String, NetGroup>()
    /**
     * Per group id, messages in delivery order, already stamped with their send time.
     */
    val messages = HashMap<String, MutableList<NetMessage>>()
    /**
     * Private key hex to inbox id; after addAccountKey several keys can share one inbox.
     */
    val inboxOfKey = HashMap<String, String>()
    /** Every connected installation, and those whose account revoked them. */
    val installations = ArrayList<MemTransport>()
    /**
     * Installations whose message reads and publishes fail with REVOKED.
     */
    val revoked = HashSet<MemTransport>()
    /**
     * Live subscriptions, each pairing a transport with its message callback.
     */
    private val streams = ArrayList<Pair<MemTransport, (NetMessage) -> Unit>>()
    /**
     * Last timestamp handed out, in nanoseconds.
     */
    private var clockNs = 0L

    @Synchronized
    fun deliver(m: NetMessage) {
        // Each stamp is at least 1 ms after the previous one and never behind wall-clock time, so
        // stamps strictly increase: two sends in the same millisecond 5,000 get 5,000,000,000 and
        // 5,001,000,000.
        clockNs = maxOf(clockNs + 1_000_000, System.currentTimeMillis() * 1_000_000)
        val stamped = m.copy(sentAtNs = clockNs)
        messages.getOrPut(m.groupId) { mutableListOf() } += stamped
        // Recipients are the group's members at delivery time; a message for an unknown group is
        // stored but pushed to no one.
        val members = groups[m.groupId]?.members.orEmpty()
        // Callbacks run on the sender's thread while the lock is held, including the sender's own
        // stream when its inbox is a member.
        streams.filter { it.first.inbox in members }.forEach { it.second(stamped) }
    }

    @Synchronized
    fun listen(t: MemTransport, f: (NetMessage) -> Unit): NetStream {
        val entry = t to f
        streams += entry
        // Cancel locks the MemNet, not the anonymous stream object, so it uses the same lock as
        // deliver and listen.
        return object : NetStream { override fun cancel() { synchronized(this@MemNet) { streams -= entry } } }
    }

    /**
     * Replaces a group under the lock; getValue throws for an unknown id.
     */
    fun edit(id: String, f: (NetGroup) -> NetGroup) = synchronized(this) { groups[id] = f(groups.getValue(id)) }
}

private const val REVOKED = "this installation was revoked"

/** A NetTransport over a [MemNet]: keys map to inboxes, addresses are derived from keys. */
class MemTransport(private val net: MemNet) : NetTransport {
    /**
     * Empty until connect sets it from the key.
     */
    var inbox = ""
    private var key = ""
    /**
     * When set, publish reports a network error and the prepared message stays held.
     */
    var failPublish = false
    /**
     * Messages made by prepare, held until publish or deleteLocal removes them.
     */
    private val prepared = HashMap<String, NetMessage>()

    private fun revoked() = synchronized(net) { this in net.revoked }
    /**
     * "0x" plus the first 40 hex digits of SHA-256 over "addr:" and the key, so each key always
     * yields the same address.
     */
    private fun addr(k: String) = "0x" + sha256Hex("addr:$k").take(40)
    private fun id() = randomHex(16)

    override fun connect(privateKeyHex: String, dbKeyHex: String, apiUrl: String, historyUrl: String, appVersion: String, done: (String?, String) -> Unit) {
        key = privateKeyHex
        // Registers this installation and reuses the inbox already bound to the key, or makes one
        // from SHA-256 of "inbox:" and the key, so reconnecting with a key gives the same inbox.
        inbox = synchronized(net) { net.installations += this; net.inboxOfKey.getOrPut(key) { sha256Hex("inbox:$key") } }
        done(null, addr(key))
    }
    override fun address() = addr(key)
    /**
     * The SHA-256 hex of key plus message is 64 characters; repeating it three times gives 192,
     * cut to 130, so the same key and message always give the same signature.
     */
    override fun signPersonal(message: String, done: (String?, String?) -> Unit) = done("0x" + sha256Hex(key + message).repeat(3).take(130), null)
    override fun signWithKey(privateKeyHex: String, message: String, done: (String?, String?) -> Unit) = done("0x" + sha256Hex(privateKeyHex + message).repeat(3).take(130), null)
    /**
     * No signer can ever be recovered, and canRecoverSigners tells callers so.
     */
    override fun recoverSigner(message: String, signature: String): String? = null
    override fun canRecoverSigners() = false
    override fun addressesOf(inboxId: String, done: (List<String>, String?) -> Unit) =
        done(synchronized(net) { net.inboxOfKey.filterValues { it == inboxId }.keys.map(::addr) }, null)
    override fun syncAll(done: (String?) -> Unit) = done(null)
    /**
     * Only groups whose members include this inbox.
     */
    override fun listGroups(done: (List<NetGroup>, String?) -> Unit) = done(synchronized(net) { net.groups.values.filter { inbox in it.members } }, null)
    override fun syncGroup(groupId: String, done: (String?) -> Unit) = done(null)
    override fun messages(groupId: String, limit: Int, sentBeforeNs: Long, sentAfterNs: Long, descending: Boolean, done: (List<NetMessage>, String?) -> Unit) =
        if (revoked()) done(emptyList(), REVOKED) else done(synchronized(net) {
            // A sentBeforeNs of 0 means no upper bound and sentAfterNs is exclusive; results come
            // newest first, capped at limit.
            net.messages[groupId].orEmpty().filter { (sentBeforeNs == 0L || it.sentAtNs < sentBeforeNs) && it.sentAtNs > sentAfterNs }
                .sortedByDescending { it.sentAtNs }.take(limit)
        }, null)
    /**
     * Delivery stops when the returned stream is cancelled; onClose is never called here.
     */
    override fun streamAllMessages(onMessage: (NetMessage) -> Unit, onClose: (String?) -> Unit) = net.listen(this, onMessage)
    override fun createGroup(name: String, appData: String, done: (String?, String?) -> Unit) {
        // The creator becomes the only member and the only super admin.
        val g = NetGroup(id(), name, appData, listOf(inbox), superAdmins = listOf(inbox))
        synchronized(net) { net.groups[g.id] = g }
        done(g.id, null)
    }
    override fun createDm(peerInboxId: String, done: (String?, String?) -> Unit) {
        // A DM is a group of both inboxes with empty name and app data.
        val g = NetGroup(id(), "", "", listOf(inbox, peerInboxId), dm = true, peerInboxId = peerInboxId)
        synchronized(net) { net.groups[g.id] = g }
        done(g.id, null)
    }
    /**
     * The sender is this inbox; sentAtNs 0 is replaced when deliver stamps the message, and the
     * content bytes are decoded as UTF-8.
     */
    private fun msg(groupId: String, c: NetContent) = NetMessage(id(), groupId, inbox, 0, c.type, c.content.decodeToString(), c.fallback)
    override fun send(groupId: String, content: NetContent, done: (String?, String?) -> Unit) {
        val m = msg(groupId, content)
        net.deliver(m)
        done(m.id, null)
    }
    /**
     * prepare only holds the message; it reaches the network when publish is called with the
     * returned id.
     */
    override fun prepare(groupId: String, content: NetContent, done: (String?, String?) -> Unit) {
        val m = msg(groupId, content)
        prepared[m.id] = m
        done(m.id, null)
    }
    override fun publish(groupId: String, messageId: String, done: (String?) -> Unit) {
        // failPublish is checked before revocation, and in both cases the message stays prepared;
        // an unknown id publishes nothing and still reports success.
        if (failPublish) return done("network is down")
        if (revoked()) return done(REVOKED)
        prepared.remove(messageId)?.let(net::deliver)
        done(null)
    }
    override fun deleteLocal(messageId: String, done: (String?) -> Unit) { prepared.remove(messageId); done(null) }
    override fun updateAppData(groupId: String, appData: String, done: (String?) -> Unit) { net.edit(groupId) { it.copy(appData = appData) }; done(null) }
    /**
     * distinct keeps each inbox once when added twice.
     */
    override fun addMembers(groupId: String, inboxIds: List<String>, done: (String?) -> Unit) { net.edit(groupId) { it.copy(members = (it.members + inboxIds).distinct()) }; done(null) }
    override fun removeMembers(groupId: String, inboxIds: List<String>, done: (String?) -> Unit) { net.edit(groupId) { it.copy(members = it.members - inboxIds.toSet()) }; done(null) }
    override fun addAdmin(groupId: String, inboxId: String, done: (String?) -> Unit) { net.edit(groupId) { it.copy(admins = it.admins + inboxId) }; done(null) }
    override fun removeAdmin(groupId: String, inboxId: String, done: (String?) -> Unit) { net.edit(groupId) { it.copy(admins = it.admins - inboxId) }; done(null) }
    override fun addSuperAdmin(groupId: String, inboxId: String, done: (String?) -> Unit) { net.edit(groupId) { it.copy(superAdmins = it.superAdmins + inboxId) }; done(null) }
    override fun removeSuperAdmin(groupId: String, inboxId: String, done: (String?) -> Unit) { net.edit(groupId) { it.copy(superAdmins = it.superAdmins - inboxId) }; done(null) }
    /**
     * Leaving is removing this transport's own inbox from the members.
     */
    override fun leaveGroup(groupId: String, done: (String?) -> Unit) = removeMembers(groupId, listOf(inbox), done)
    override fun setConsent(conversationId: String, allowed: Boolean, done: (String?) -> Unit) = done(null)
    override fun deleteLocalMessages(conversationId: String, done: (String?) -> Unit) = done(null)
    override fun revokeOtherInstallations(done: (String?) -> Unit) {
        // Revokes every other installation with the same inbox but never this one, compared by
        // identity.
        synchronized(net) { net.revoked += net.installations.filter { it.inbox == inbox && it !== this } }
        done(null)
    }
    override fun requestHistory(historyUrl: String, done: (String?) -> Unit) = done(null)
    override fun syncDevices(historyUrl: String, takeArchive: Boolean, done: (String?) -> Unit) = done(null)
    override fun deleteLocalDatabase(done: (String?) -> Unit) = done(null)
    /**
     * Reports this inbox with only the current key's address.
     */
    override fun inboxState(done: (NetInboxState?, String?) -> Unit) = done(NetInboxState(inbox, listOf(address()), emptyList(), null), null)
    override fun addressOfKey(privateKeyHex: String) = addr(privateKeyHex)
    /**
     * Binds another key to this inbox, so connecting with it reaches the same inbox and
     * addressesOf lists its address.
     */
    override fun addAccountKey(newKeyHex: String, done: (String?) -> Unit) { synchronized(net) { net.inboxOfKey[newKeyHex] = inbox }; done(null) }
    override fun setRecoveryKey(newKeyHex: String, done: (String?) -> Unit) = done(null)
    /**
     * Switches to the new key but keeps the inbox, so address() changes while the inbox does not.
     */
    override fun moveToNewInstallation(newKeyHex: String, newDbKeyHex: String, newDbFolder: String, done: (String?, String?) -> Unit) { key = newKeyHex; done(inbox, null) }
    override fun removeAccountKey(address: String, recoveryKeyHex: String, done: (String?) -> Unit) {
        // Drops every key whose derived address matches the given address.
        synchronized(net) { net.inboxOfKey.keys.removeAll { addr(it) == address } }
        done(null)
    }
}

/** The directory routes the core calls, in memory; blobs are served over loopback HTTP. */
class MemDirectory : AutoCloseable {
    /**
     * Handle, lowercased, to inbox id.
     */
    val handles = HashMap<String, String>()
    /**
     * Invite code to payload; redeeming removes the entry, so each code works once.
     */
    val invites = HashMap<String, String>()
    /**
     * Join requests added on redeem and removed by a POST to /v1/joins/{id}.
     */
    val joins = ArrayList<JsonObject>()
    val blobs = HashMap<String, ByteArray>()
    val rotations = ArrayList<JsonObject>()
    /**
     * When set, account rotation answers 403.
     */
    var refuseRotation = false
    /**
     * Enrolment id to record; only records that hold a profileDraft are listed.
     */
    val enrollments = LinkedHashMap<String, JsonObject>()
    /**
     * Enrolment id to the decision last posted for it.
     */
    val decisions = HashMap<String, String>()
    private val links = HashMap<String, String>()
    private val boxes = HashMap<String, String>()

    /** What `moria agent enroll` does: claims the enrolment [id] for the agent [inboxId]. */
    fun claim(id: String, inboxId: String, name: String) = synchronized(this) {
        enrollments[id] = buildJsonObject {
            put("id", id); put("status", "pending"); put("sas", buildJsonArray { add(JsonPrimitive("🐙")) })
            put("profileDraft", buildJsonObject { put("name", name); put("runtime", "claude-code"); put("model", "Claude"); put("inboxId", inboxId); put("egress", "third_party") })
        }
    }
    /**
     * Port 0 picks a free port; server is declared before base because base reads the port.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base: String = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/blobs") { x ->
            val (code, out) = synchronized(blobs) {
                if (x.requestMethod == "POST") {
                    val id = randomHex(8)
                    blobs[id] = x.requestBody.readBytes()
                    201 to """{"url":"$base/v1/blobs/$id"}""".toByteArray()
                } else blobs[x.requestURI.path.substringAfterLast('/')]?.let { 200 to it } ?: (404 to ByteArray(0))
            }
            // A length of -1 tells HttpServer there is no body, where 0 would mean a chunked body.
            x.sendResponseHeaders(code, if (out.isEmpty()) -1 else out.size.toLong())
            x.responseBody.use { it.write(out) }
        }
        server.start()
    }

    /**
     * Routes by method and by the path after base, and ignores headers, so signatures are not
     * checked. A non-empty body is parsed as a JSON object, and s throws when a field is missing.
     */
    val http: suspend (String, String, Map<String, String>, String?) -> HttpResponse = { method, url, _, body ->
        val path = url.removePrefix(base)
        val o = body?.takeIf { it.isNotEmpty() }?.let { Json.parseToJsonElement(it).jsonObject }
        fun s(k: String) = o!![k]!!.jsonPrimitive.content
        synchronized(this) {
            when {
                method == "POST" && path == "/v1/handles" ->
                    if (s("handle").lowercase() in handles) HttpResponse(409, "{}") else { handles[s("handle").lowercase()] = s("inboxId"); HttpResponse(201, "{}") }
                method == "GET" && path.startsWith("/v1/handles/") -> handles[path.substringAfterLast('/')]
                    ?.let { HttpResponse(200, """{"inboxId":"$it"}""") } ?: HttpResponse(404, "{}")
                // split('/')[3] is the id segment: "/v1/inboxes/abc" splits into "", "v1",
                // "inboxes", "abc".
                method == "GET" && path.startsWith("/v1/inboxes/") -> handles.entries.firstOrNull { it.value == path.split('/')[3] }
                    ?.let { HttpResponse(200, """{"handle":"${it.key}"}""") } ?: HttpResponse(404, "{}")
                method == "POST" && path == "/v1/invites" -> randomHex(6).let { invites[it] = s("payload"); HttpResponse(201, """{"url":"https://chat.example/i/$it"}""") }
                // Redeeming consumes the invite and queues a join with the invitee's inbox, name
                // and payload; a second redeem of the same code gets 404.
                method == "POST" && path.endsWith("/redeem") -> invites.remove(path.split('/')[3])?.let { p ->
                    joins += buildJsonObject { put("id", randomHex(4)); put("inboxId", s("inboxId")); put("name", s("name")); put("payload", p) }
                    HttpResponse(200, buildJsonObject { put("payload", p) }.toString())
                } ?: HttpResponse(404, "{}")
                method == "GET" && path.startsWith("/v1/joins") -> HttpResponse(200, JsonArray(joins.toList()).toString())
                method == "POST" && path.startsWith("/v1/joins/") -> { joins.removeAll { it["id"]!!.jsonPrimitive.content == path.split('/')[3] }; HttpResponse(200, "{}") }
                method == "POST" && path == "/v1/account/rotate" ->
                    if (refuseRotation) HttpResponse(403, "{}") else { rotations += o!!; HttpResponse(200, """{"handles":${handles.size}}""") }
                method == "POST" && path == "/v1/calls/token" -> HttpResponse(200, """{"url":"wss://room.test","token":"t"}""")
                method == "POST" && path == "/v1/calls/ring" -> HttpResponse(202, "{}")
                // A new enrolment is pending with token "tok-" plus its id, and stays unlisted
                // until claim adds a profile draft.
                method == "POST" && path == "/v1/enrollments" -> randomHex(4).let { enrollments[it] = buildJsonObject { put("id", it); put("status", "pending") }; HttpResponse(201, """{"id":"$it","token":"tok-$it"}""") }
                method == "GET" && path.startsWith("/v1/enrollments") -> HttpResponse(200, JsonArray(enrollments.values.filter { "profileDraft" in it }).toString())
                // The decision is stored and the enrolment removed, so it drops out of the pending
                // list.
                method == "POST" && path.endsWith("/decision") -> { decisions[path.split('/')[3]] = s("decision"); enrollments.remove(path.split('/')[3]); HttpResponse(200, "{}") }
                // Each link expires 60 seconds after it is created.
                method == "POST" && path == "/v1/links" -> randomHex(4).let { links[it] = s("device"); HttpResponse(201, """{"id":"$it","readToken":"r$it","expiresAt":${System.currentTimeMillis() + 60_000}}""") }
                method == "GET" && path.startsWith("/v1/links/") -> links[path.split('/')[3]]?.let { HttpResponse(200, buildJsonObject { put("device", it) }.toString()) } ?: HttpResponse(404, "{}")
                method == "POST" && path.endsWith("/box") -> { boxes[path.split('/')[3]] = s("box"); HttpResponse(204, "") }
                // 200 with the box once one has been posted, otherwise 202, which DirectoryApi
                // reads as pending; taking does not remove the box.
                method == "POST" && path.endsWith("/take") -> boxes[path.split('/')[3]]?.let { HttpResponse(200, buildJsonObject { put("box", it) }.toString()) } ?: HttpResponse(202, "{}")
                else -> HttpResponse(404, JsonPrimitive(path).toString())
            }
        }
    }

    /**
     * Stops the blob server at once.
     */
    override fun close() = server.stop(0)
}
