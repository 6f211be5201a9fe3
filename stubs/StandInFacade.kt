/*
 * Stand-in for the local facade that `moria run --local` serves (the helper that keeps the account
 * on this computer and talks to the messaging network), together with that network itself, all in
 * memory. It answers HostTransport's requests: keys map to inboxes (secp256k1 keys and personal
 * signatures through web3j), groups carry members, admins, super admins and app data, DMs are
 * groups of two, messages get ids and sentAtNs, changes to a group reach its members as a message, consent hides denied chats, and each connection's
 * message stream is a chunked reply. Nothing is encrypted or kept on disk.
 */
package im.moria.app.stubs

import com.sun.net.httpserver.HttpExchange
import im.moria.app.core.host.FACADE_NAME
import im.moria.app.core.host.jsonOf
import im.moria.app.core.host.long
import im.moria.app.core.host.netContentOf
import im.moria.app.core.host.str
import im.moria.app.core.host.strings
import im.moria.app.core.host.toJson
import im.moria.app.core.net.NetGroup
import im.moria.app.core.net.NetInboxState
import im.moria.app.core.net.NetMessage
import im.moria.app.core.net.randomHex
import im.moria.app.core.net.sha256Hex
import im.moria.app.protocol.ContentTypeId
import java.io.IOException
import java.math.BigInteger
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.web3j.crypto.ECKeyPair
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

/** The 0x address of a private key. */
fun addressOfKey(privateKeyHex: String): String =
    "0x" + Keys.getAddress(ECKeyPair.create(BigInteger(privateKeyHex.removePrefix("0x"), 16)))

/** A personal (prefixed) signature of [message] as 0x + r, s, v in hex. */
fun signPersonal(privateKeyHex: String, message: String): String {
    val s = Sign.signPrefixedMessage(message.encodeToByteArray(), ECKeyPair.create(BigInteger(privateKeyHex.removePrefix("0x"), 16)))
    return Numeric.toHexString(s.r + s.s + s.v)
}

/** The address that made a personal signature of [message], or null when it isn't one. */
fun recoverSigner(message: String, signature: String): String? = runCatching {
    val b = Numeric.hexStringToByteArray(signature)
    if (b.size != 65) return null
    val v = b[64].let { if (it < 27) (it + 27).toByte() else it }
    val key = Sign.signedPrefixedMessageToKey(message.encodeToByteArray(), Sign.SignatureData(v, b.copyOfRange(0, 32), b.copyOfRange(32, 64)))
    "0x" + Keys.getAddress(key)
}.getOrNull()

/** The content type of the network's own note that a group's members, admins or app data changed. */
val GROUP_UPDATED = ContentTypeId("network", "group_updated", 1, 0)

/** The messaging network: inboxes and their keys, groups and messages. */
class StandInNetwork {
    class Inbox(val id: String, val addresses: MutableList<String>, val installations: MutableList<String>, var recovery: String?)
    class Group(val id: String, var name: String, var appData: String, val members: MutableList<String>, val admins: MutableList<String>,
                val superAdmins: MutableList<String>, val dm: Boolean)

    /** One client connection: its key, inbox and installation, and its prepared messages. */
    class Session(val id: String) {
        var key: String? = null
        var inbox: String? = null
        var installation = randomHex(16)
        val prepared = HashMap<String, NetMessage>()
    }

    val inboxes = HashMap<String, Inbox>()
    private val inboxOfAddress = HashMap<String, String>()
    val groups = LinkedHashMap<String, Group>()
    private val messages = HashMap<String, MutableList<NetMessage>>()
    private val denied = HashMap<String, MutableSet<String>>()
    private val forgotten = HashMap<String, Long>()
    private val sessions = HashMap<String, Session>()
    private val streams = ArrayList<Pair<Session, LinkedBlockingQueue<NetMessage>>>()
    private var lastNs = 0L

    @Synchronized fun addressesOf(inboxId: String): List<String> = inboxes[inboxId]?.addresses?.toList().orEmpty()

    @Synchronized fun inboxOf(address: String): String? = inboxOfAddress[address.lowercase()]

    /** The inbox a key signs in to; a key the network hasn't seen gets a fresh inbox. */
    private fun inboxForKey(key: String, create: Boolean): String {
        val address = addressOfKey(key)
        inboxOfAddress[address]?.let { return it }
        var n = 0
        while (inboxes.containsKey(sha256Hex("inbox:$address:$n"))) n++
        val id = sha256Hex("inbox:$address:$n")
        if (create) {
            inboxes[id] = Inbox(id, mutableListOf(address), mutableListOf(), address)
            inboxOfAddress[address] = id
        }
        return id
    }

    private fun stamp(): Long = maxOf(System.currentTimeMillis() * 1_000_000, lastNs + 1).also { lastNs = it }

    private fun view(g: Group, me: String) = NetGroup(g.id, g.name, g.appData, g.members.toList(), g.admins.toList(),
        g.superAdmins.toList(), g.dm, if (g.dm) g.members.firstOrNull { it != me } else null)

    private fun deliver(m: NetMessage) {
        val stamped = m.copy(sentAtNs = stamp())
        messages.getOrPut(m.groupId) { mutableListOf() } += stamped
        val members = groups[m.groupId]?.members.orEmpty()
        for ((s, q) in streams) if (s.inbox in members && !revoked(s)) q.offer(stamped)
    }

    /** Serves one HostTransport request for [sessionId]; the reply is {value} or {error}. */
    @Synchronized
    fun handle(sessionId: String, member: String, a: JsonObject): JsonObject = try {
        buildJsonObject { put("value", jsonOf(answer(sessions.getOrPut(sessionId) { Session(sessionId) }, member, a))) }
    } catch (e: Exception) {
        buildJsonObject { put("error", e.message ?: "failed") }
    }

    /** Whether [s]'s installation is no longer among its inbox's installations. */
    private fun revoked(s: Session) = s.installation !in inboxes[s.inbox]?.installations.orEmpty()

    /** This session's inbox; only [local] work, which never reaches the network, is left to a revoked installation. */
    private fun me(s: Session, local: Boolean = false): Inbox {
        val inbox = inboxes[s.inbox ?: error("Not connected")] ?: error("Not connected")
        check(local || !revoked(s)) { "This installation was revoked" }
        return inbox
    }

    private fun group(s: Session, id: String?, admin: Boolean = false, superAdmin: Boolean = false, local: Boolean = false): Group {
        val me = me(s, local).id
        val g = groups[id] ?: error("No such group")
        check(me in g.members) { "Not a member of this group" }
        check(!superAdmin || me in g.superAdmins) { "Only a super admin may do this" }
        check(!admin || me in g.admins || me in g.superAdmins) { "Only an admin may do this" }
        return g
    }

    /** Tells the members, old and new, that [g] changed, as the network's own kind of message. */
    private fun updated(s: Session, g: Group, change: Pair<String, Any?>) =
        deliver(NetMessage(randomHex(16), g.id, me(s).id, 0, GROUP_UPDATED, JsonObject(mapOf(change.first to jsonOf(change.second))).toString()))

    private fun message(s: Session, a: JsonObject, local: Boolean = false): NetMessage {
        val g = group(s, a.str("groupId"), local = local)
        val c = netContentOf(a["content"]!!.jsonObject)
        return NetMessage(randomHex(16), g.id, me(s, local).id, 0, c.type, c.content.decodeToString(), c.fallback)
    }

    private fun answer(s: Session, member: String, a: JsonObject): Any? = when (member) {
        "hello" -> FACADE_NAME
        "connect" -> {
            val key = a.str("privateKey") ?: error("No key")
            s.key = key
            s.inbox = inboxForKey(key, create = true)
            inboxes.getValue(s.inbox!!).installations += s.installation
            addressOfKey(key)
        }
        "address" -> s.key?.let(::addressOfKey)
        "signPersonal" -> signPersonal(s.key ?: error("Not connected"), a.str("message") ?: "")
        "recoverSigner" -> recoverSigner(a.str("message") ?: "", a.str("signature") ?: "")
        "canRecoverSigners" -> true
        "addressesOf" -> addressesOf(a.str("inboxId") ?: "")
        "syncAll", "requestHistory", "syncDevices", "importOldDatabase" -> { me(s); null }
        "syncGroup" -> { group(s, a.str("groupId")); null }
        "listGroups" -> {
            val me = me(s).id
            groups.values.filter { me in it.members && it.id !in denied[me].orEmpty() }.map { view(it, me).toJson() }
        }
        "messages" -> {
            val g = group(s, a.str("groupId"))
            val before = a.long("sentBeforeNs"); val after = maxOf(a.long("sentAfterNs"), forgotten["${me(s).id}:${g.id}"] ?: 0L)
            val limit = a.long("limit").toInt().takeIf { it > 0 } ?: Int.MAX_VALUE
            val page = messages[g.id].orEmpty().filter { (before == 0L || it.sentAtNs < before) && it.sentAtNs > after }
            (if (a.str("descending") == "true") page.sortedByDescending { it.sentAtNs } else page.sortedBy { it.sentAtNs })
                .take(limit).map { it.toJson() }
        }
        "createGroup" -> {
            val me = me(s).id
            val g = Group(randomHex(16), a.str("name") ?: "", a.str("appData") ?: "", mutableListOf(me), mutableListOf(), mutableListOf(me), false)
            groups[g.id] = g
            g.id
        }
        "createDm" -> {
            val me = me(s).id
            val peer = a.str("peerInboxId")?.takeIf { inboxes.containsKey(it) } ?: error("No such inbox")
            val g = groups.values.firstOrNull { it.dm && it.members.toSet() == setOf(me, peer) }
                ?: Group(randomHex(16), "", "", mutableListOf(me, peer), mutableListOf(), mutableListOf(me, peer), true).also { groups[it.id] = it }
            denied[me]?.remove(g.id)
            g.id
        }
        "revokeOtherInstallations" -> { me(s).installations.retainAll(listOf(s.installation)); null }
        "historySync" -> true
        "deleteLocalDatabase" -> { s.prepared.clear(); s.key = null; s.inbox = null; null }
        "send" -> message(s, a).also(::deliver).id
        "prepare" -> message(s, a, local = true).also { s.prepared[it.id] = it }.id
        "publish" -> { me(s); deliver(s.prepared.remove(a.str("messageId")) ?: error("Nothing prepared under that id")); null }
        "deleteLocal" -> { s.prepared.remove(a.str("messageId")); null }
        "updateAppData" -> { group(s, a.str("groupId")).let { it.appData = a.str("appData") ?: ""; updated(s, it, "appData" to true) }; null }
        "addMembers" -> {
            val g = group(s, a.str("groupId"))
            check(!g.dm) { "A DM has exactly two members" }
            val ids = a.strings("inboxIds")
            check(ids.all { inboxes.containsKey(it) }) { "No such inbox" }
            ids.filter { it !in g.members }.forEach { g.members += it }
            updated(s, g, "added" to ids)
            null
        }
        "removeMembers" -> {
            val g = group(s, a.str("groupId"), admin = true)
            val ids = a.strings("inboxIds").toSet()
            check(g.superAdmins.none { it in ids } || me(s).id in g.superAdmins) { "Only a super admin may remove a super admin" }
            updated(s, g, "removed" to ids.toList())
            g.members.removeAll(ids); g.admins.removeAll(ids); g.superAdmins.removeAll(ids)
            null
        }
        "addAdmin", "removeAdmin", "addSuperAdmin", "removeSuperAdmin" -> {
            val g = group(s, a.str("groupId"), admin = true, superAdmin = member.endsWith("SuperAdmin") || member == "removeAdmin")
            val id = a.str("inboxId") ?: ""
            check(id in g.members) { "Not a member of this group" }
            val list = if (member.endsWith("SuperAdmin")) g.superAdmins else g.admins
            if (member.startsWith("add")) { if (id !in list) list += id } else list -= id
            updated(s, g, member to id)
            null
        }
        "leaveGroup" -> {
            val g = group(s, a.str("groupId")); val me = me(s).id
            g.members -= me; g.admins -= me; g.superAdmins -= me
            null
        }
        "setConsent" -> {
            val me = me(s).id; val id = a.str("conversationId") ?: ""
            if (a.str("allowed") == "true") denied[me]?.remove(id) else denied.getOrPut(me) { HashSet() } += id
            null
        }
        "deleteLocalMessages" -> { forgotten["${me(s).id}:${a.str("conversationId")}"] = lastNs; null }
        "setDatabaseFolder" -> null
        "installationId" -> s.installation
        "inboxState" -> me(s).let { NetInboxState(it.id, it.addresses.toList(), it.installations.toList(), it.recovery).toJson() }
        "inboxStateById" -> inboxes[a.str("inboxId")]?.let { NetInboxState(it.id, it.addresses.toList(), it.installations.toList(), it.recovery).toJson() }
            ?: error("No such inbox")
        "inboxIdForKey" -> inboxForKey(a.str("privateKey") ?: error("No key"), create = false)
        "addressOfKey" -> addressOfKey(a.str("privateKey") ?: error("No key"))
        "signWithKey" -> signPersonal(a.str("privateKey") ?: error("No key"), a.str("message") ?: "")
        "addAccountKey" -> {
            val inbox = me(s); val address = addressOfKey(a.str("newKey") ?: error("No key"))
            check(inboxOfAddress[address].let { it == null || it == inbox.id }) { "That key belongs to another inbox" }
            inboxOfAddress[address] = inbox.id
            if (address !in inbox.addresses) inbox.addresses += address
            null
        }
        "setRecoveryKey" -> { me(s).recovery = addressOfKey(a.str("newKey") ?: error("No key")); null }
        "moveToNewInstallation" -> {
            val key = a.str("newKey") ?: error("No key")
            val inbox = inboxes[inboxOfAddress[addressOfKey(key)]] ?: error("That key isn't on any inbox yet")
            s.key = key; s.inbox = inbox.id; s.installation = randomHex(16)
            inbox.installations += s.installation
            inbox.id
        }
        "removeAccountKey" -> {
            val inbox = me(s); val address = (a.str("address") ?: "").lowercase()
            check(addressOfKey(a.str("recoveryKey") ?: error("No key")) == inbox.recovery) { "That isn't the recovery key" }
            check(inboxOfAddress[address] == inbox.id) { "That key isn't on this inbox" }
            inboxOfAddress.remove(address); inbox.addresses -= address
            null
        }
        else -> error("Unknown request $member")
    }

    /** Serves a message stream on [x] until the client goes away: a message a line, blank lines to keep alive. */
    fun stream(sessionId: String, x: HttpExchange) {
        val q = LinkedBlockingQueue<NetMessage>()
        val entry = synchronized(this) {
            val s = sessions.getOrPut(sessionId) { Session(sessionId) }
            me(s)
            (s to q).also { streams += it }
        }
        try {
            x.sendResponseHeaders(200, 0)
            x.responseBody.use { out ->
                while (true) {
                    val m = q.poll(5, TimeUnit.SECONDS)
                    out.write(((m?.toJson()?.toString() ?: "") + "\n").encodeToByteArray())
                    out.flush()
                }
            }
        } catch (_: IOException) {
        } catch (_: InterruptedException) {
        } finally {
            synchronized(this) { streams -= entry }
        }
    }

    /** The facade's side of one HTTP request under /local/. */
    fun serve(x: HttpExchange) {
        val member = x.requestURI.path.substringAfterLast('/')
        val session = x.requestHeaders.getFirst("x-moria-session") ?: ""
        val body = x.requestBody.readBytes().decodeToString()
        val args = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrDefault(JsonObject(emptyMap()))
        if (member == "streamAllMessages") {
            try { return stream(session, x) } catch (e: IllegalStateException) { reply(x, 200, buildJsonObject { put("error", e.message) }) }
        } else reply(x, 200, handle(session, member, args))
    }
}

internal fun reply(x: HttpExchange, code: Int, body: JsonElement?) {
    val out = body?.toString()?.encodeToByteArray() ?: ByteArray(0)
    x.responseHeaders.set("content-type", "application/json")
    x.sendResponseHeaders(code, if (out.isEmpty()) -1 else out.size.toLong())
    x.responseBody.use { it.write(out) }
}
