/*
 * NetTransport over the local facade: every member is one JSON request, POST <url>/<member> with
 * the arguments as a JSON object, answered by {"value": …} or {"error": "…"}. A session id sent
 * with each request keeps this client's connection apart from others on the same facade. The
 * message stream is one long request whose chunked reply carries a message per line. Calls with a
 * done callback run off the caller's thread; the few members that answer directly block on their
 * request.
 */
package im.moria.app.core.host

import im.moria.app.core.net.NetContent
import im.moria.app.core.net.NetGroup
import im.moria.app.core.net.NetInboxState
import im.moria.app.core.net.NetMessage
import im.moria.app.core.net.NetStream
import im.moria.app.core.net.NetTransport
import im.moria.app.core.net.randomHex
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** What a request that never reached the facade reports. */
internal const val FACADE_UNREACHABLE = "The local Moria helper isn't answering"

/** What the facade answers to hello. */
internal const val FACADE_NAME = "moria-local"

/**
 * Every member is sent as a POST named after it, so the facade must expose a route for each name
 * used below. The default session is a fresh random hex string per instance, so two HostTransport
 * objects on the same facade count as separate clients.
 */
class HostTransport(private val url: String, private val session: String = randomHex(16)) : NetTransport {
    /**
     * The cached pool makes a thread per concurrent request and reuses idle ones. The threads are
     * daemons, so a request still waiting never keeps the JVM alive.
     */
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "moria-host").apply { isDaemon = true } }

    /**
     * The trailing slash is trimmed before the member is appended, so a url ending in "/" still
     * yields a single slash. A readTimeoutMs of 0 means HttpURLConnection waits forever, which
     * only the message stream uses.
     */
    private fun open(member: String, args: JsonObject, readTimeoutMs: Int): HttpURLConnection =
        (URL("${url.trimEnd('/')}/$member").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 5_000
            readTimeout = readTimeoutMs
            doOutput = true
            setRequestProperty("content-type", "application/json")
            setRequestProperty("x-moria-session", session)
            // Writing and closing the body here sends the request, so the caller's first read of
            // responseCode waits for the reply.
            outputStream.use { it.write(args.toString().encodeToByteArray()) }
        }

    /** One request, answered in full: the reply object, or an error text when it failed. */
    private fun request(member: String, vararg args: Pair<String, Any?>): Pair<JsonObject?, String?> = try {
        // Plain requests allow 30 s for the reply and 5 s to connect, so a stalled facade surfaces
        // as an error text instead of hanging the caller.
        val c = open(member, JsonObject(args.associate { it.first to jsonOf(it.second) }), 30_000)
        val code = c.responseCode
        // Codes of 400 and up read the error stream, which may be null; null becomes empty text,
        // which then fails to parse below.
        val text = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
        val o = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
        when {
            // A reply that isn't a JSON object, such as an HTML error page with code 502, is
            // reported as "… (HTTP 502)". A parsed object is returned together with its "error"
            // field, so a 500 that carries {"error": …} reports the facade's own text.
            o == null -> null to "$FACADE_UNREACHABLE (HTTP $code)"
            else -> o to o.str("error")
        }
    } catch (e: Exception) {
        // Refused connections, timeouts and other exceptions all become an error text, so no
        // member here ever throws to its caller.
        null to "$FACADE_UNREACHABLE: ${e.message ?: e::class.simpleName}"
    }

    /** Runs [member] off the caller's thread and hands its reply to [done]. */
    private fun ask(member: String, vararg args: Pair<String, Any?>, done: (JsonObject?, String?) -> Unit) {
        // [done] runs on a pool thread, never on the caller's, so a UI caller must switch threads
        // itself.
        pool.execute { val (o, err) = request(member, *args); done(o, err) }
    }

    /**
     * Only success or failure matters here; any value in the reply is dropped.
     */
    private fun askDone(member: String, vararg args: Pair<String, Any?>, done: (String?) -> Unit) =
        ask(member, *args) { _, err -> done(err) }

    /**
     * Passes the reply's "value" field, with the error text, to [done].
     */
    private fun askId(member: String, vararg args: Pair<String, Any?>, done: (String?, String?) -> Unit) =
        ask(member, *args) { o, err -> done(o?.str("value"), err) }

    /**
     * Blocks the calling thread for up to the connect and read timeouts, and turns any failure
     * into null without its text.
     */
    private fun value(member: String, vararg args: Pair<String, Any?>): String? = request(member, *args).first?.str("value")

    /** Whether a facade answers at the url at all. */
    fun answers(): Boolean = value("hello") == FACADE_NAME

    /**
     * A failed request, or a "value" that isn't an array, gives an empty list.
     */
    private fun list(o: JsonObject?): List<JsonObject> = (o?.get("value") as? JsonArray)?.map { it.jsonObject }.orEmpty()

    /**
     * When the reply has no "value", the address handed to [done] is the empty string, so callers
     * must check the error text first.
     */
    override fun connect(privateKeyHex: String, dbKeyHex: String, apiUrl: String, historyUrl: String, appVersion: String,
                         done: (errorMessage: String?, address: String) -> Unit) =
        ask("connect", "privateKey" to privateKeyHex, "dbKey" to dbKeyHex, "apiUrl" to apiUrl, "historyUrl" to historyUrl,
            "appVersion" to appVersion) { o, err -> done(err, o?.str("value") ?: "") }

    /**
     * Blocking; the empty string means the facade didn't answer.
     */
    override fun address(): String = value("address") ?: ""

    override fun signPersonal(message: String, done: (sigHex: String?, err: String?) -> Unit) =
        askId("signPersonal", "message" to message, done = done)

    /**
     * Null covers both "no signer" and a failed request.
     */
    override fun recoverSigner(message: String, signature: String): String? =
        value("recoverSigner", "message" to message, "signature" to signature)

    /**
     * Only the exact text "true" counts, so an unreachable facade reads as unable.
     */
    override fun canRecoverSigners(): Boolean = value("canRecoverSigners") == "true"

    /**
     * A failed request reports an empty address list alongside its error.
     */
    override fun addressesOf(inboxId: String, done: (addresses: List<String>, err: String?) -> Unit) =
        ask("addressesOf", "inboxId" to inboxId) { o, err -> done(o?.strings("value").orEmpty(), err) }

    override fun syncAll(done: (errorMessage: String?) -> Unit) = askDone("syncAll", done = done)

    override fun listGroups(done: (groups: List<NetGroup>, err: String?) -> Unit) =
        ask("listGroups") { o, err -> done(list(o).map(::netGroupOf), err) }

    override fun syncGroup(groupId: String, done: (errorMessage: String?) -> Unit) =
        askDone("syncGroup", "groupId" to groupId, done = done)

    /**
     * The time bounds are sent as given in nanoseconds; the facade applies the limit and the
     * order.
     */
    override fun messages(groupId: String, limit: Int, sentBeforeNs: Long, sentAfterNs: Long, descending: Boolean,
                          done: (messages: List<NetMessage>, err: String?) -> Unit) =
        ask("messages", "groupId" to groupId, "limit" to limit, "sentBeforeNs" to sentBeforeNs, "sentAfterNs" to sentAfterNs,
            "descending" to descending) { o, err -> done(list(o).map(::netMessageOf), err) }

    /** One long request; its reply is chunked, a message a line, blank lines keeping it alive. */
    override fun streamAllMessages(onMessage: (NetMessage) -> Unit, onClose: (err: String?) -> Unit): NetStream {
        // Shared between the caller, who may cancel, and the reading thread, hence the volatile
        // fields.
        val stream = object : NetStream {
            @Volatile var cancelled = false
            // Set only after the connection opens, so a cancel before that point just sets the
            // flag and disconnects nothing.
            @Volatile var conn: HttpURLConnection? = null
            override fun cancel() {
                cancelled = true
                // Closing waits for the read in progress, which ends at the next keep-alive line.
                pool.execute { conn?.disconnect() }
            }
        }
        // A dedicated thread, because this read has no timeout and would otherwise hold a pool
        // thread for the stream's whole life.
        thread(isDaemon = true, name = "moria-host-stream") {
            val err = try {
                // A read timeout of 0 keeps the request open for as long as the facade keeps
                // sending lines.
                val c = open("streamAllMessages", JsonObject(emptyMap()), 0).also { stream.conn = it }
                // Any code other than 200 ends the stream before a line is read.
                if (c.responseCode != 200) "$FACADE_UNREACHABLE (HTTP ${c.responseCode})"
                else {
                    c.inputStream.bufferedReader().useLines { lines ->
                        for (line in lines) {
                            // Cancellation is checked only between lines, so it takes effect at
                            // the next message or keep-alive.
                            if (stream.cancelled) break
                            // Blank lines only keep the connection alive and produce no message.
                            val o = if (line.isBlank()) null else Json.parseToJsonElement(line).jsonObject
                            // A line carrying "error" ends the stream with the facade's text.
                            o?.str("error")?.let { return@useLines it }
                            o?.let { onMessage(netMessageOf(it)) }
                        }
                        "The local Moria helper closed the message stream"
                    }
                }
            } catch (e: Exception) {
                "$FACADE_UNREACHABLE: ${e.message ?: e::class.simpleName}"
            }
            // A cancelled stream never calls onClose, so the failure caused by disconnecting isn't
            // reported. Any other end, including a normal end of input, reaches onClose with a
            // text.
            if (!stream.cancelled) onClose(err)
        }
        return stream
    }

    override fun createGroup(name: String, appData: String, done: (groupId: String?, err: String?) -> Unit) =
        askId("createGroup", "name" to name, "appData" to appData, done = done)

    override fun revokeOtherInstallations(done: (errorMessage: String?) -> Unit) = askDone("revokeOtherInstallations", done = done)

    override fun requestHistory(historyUrl: String, done: (errorMessage: String?) -> Unit) =
        askDone("requestHistory", "historyUrl" to historyUrl, done = done)

    /**
     * On unless the facade says exactly "false", so an unreachable facade reads as on, the
     * opposite of canRecoverSigners.
     */
    override val historySync: Boolean get() = value("historySync") != "false"

    override fun syncDevices(historyUrl: String, takeArchive: Boolean, done: (errorMessage: String?) -> Unit) =
        askDone("syncDevices", "historyUrl" to historyUrl, "takeArchive" to takeArchive, done = done)

    override fun deleteLocalDatabase(done: (errorMessage: String?) -> Unit) = askDone("deleteLocalDatabase", done = done)

    override fun createDm(peerInboxId: String, done: (groupId: String?, err: String?) -> Unit) =
        askId("createDm", "peerInboxId" to peerInboxId, done = done)

    /**
     * The content is sent as its JSON form; the new message's id comes back in "value".
     */
    override fun send(groupId: String, content: NetContent, done: (messageId: String?, err: String?) -> Unit) =
        askId("send", "groupId" to groupId, "content" to content.toJson(), done = done)

    /**
     * prepare and publish form a pair: the id that prepare returns is what publish later takes.
     */
    override fun prepare(groupId: String, content: NetContent, done: (messageId: String?, err: String?) -> Unit) =
        askId("prepare", "groupId" to groupId, "content" to content.toJson(), done = done)

    override fun publish(groupId: String, messageId: String, done: (errorMessage: String?) -> Unit) =
        askDone("publish", "groupId" to groupId, "messageId" to messageId, done = done)

    override fun deleteLocal(messageId: String, done: (errorMessage: String?) -> Unit) =
        askDone("deleteLocal", "messageId" to messageId, done = done)

    override fun updateAppData(groupId: String, appData: String, done: (errorMessage: String?) -> Unit) =
        askDone("updateAppData", "groupId" to groupId, "appData" to appData, done = done)

    /**
     * The inbox ids are sent as a JSON list.
     */
    override fun addMembers(groupId: String, inboxIds: List<String>, done: (errorMessage: String?) -> Unit) =
        askDone("addMembers", "groupId" to groupId, "inboxIds" to inboxIds, done = done)

    override fun removeMembers(groupId: String, inboxIds: List<String>, done: (errorMessage: String?) -> Unit) =
        askDone("removeMembers", "groupId" to groupId, "inboxIds" to inboxIds, done = done)

    override fun addAdmin(groupId: String, inboxId: String, done: (errorMessage: String?) -> Unit) =
        askDone("addAdmin", "groupId" to groupId, "inboxId" to inboxId, done = done)

    override fun removeAdmin(groupId: String, inboxId: String, done: (errorMessage: String?) -> Unit) =
        askDone("removeAdmin", "groupId" to groupId, "inboxId" to inboxId, done = done)

    override fun addSuperAdmin(groupId: String, inboxId: String, done: (errorMessage: String?) -> Unit) =
        askDone("addSuperAdmin", "groupId" to groupId, "inboxId" to inboxId, done = done)

    override fun removeSuperAdmin(groupId: String, inboxId: String, done: (errorMessage: String?) -> Unit) =
        askDone("removeSuperAdmin", "groupId" to groupId, "inboxId" to inboxId, done = done)

    override fun leaveGroup(groupId: String, done: (errorMessage: String?) -> Unit) = askDone("leaveGroup", "groupId" to groupId, done = done)

    override fun setConsent(conversationId: String, allowed: Boolean, done: (errorMessage: String?) -> Unit) =
        askDone("setConsent", "conversationId" to conversationId, "allowed" to allowed, done = done)

    override fun deleteLocalMessages(conversationId: String, done: (errorMessage: String?) -> Unit) =
        askDone("deleteLocalMessages", "conversationId" to conversationId, done = done)

    /**
     * Blocks until the facade replies, and the reply and any error are dropped.
     */
    override fun setDatabaseFolder(folder: String) { request("setDatabaseFolder", "folder" to folder) }

    /**
     * Blocking; the empty string means no answer.
     */
    override fun installationId(): String = value("installationId") ?: ""

    override fun inboxState(done: (state: NetInboxState?, err: String?) -> Unit) =
        ask("inboxState") { o, err -> done((o?.get("value") as? JsonObject)?.let(::netInboxStateOf), err) }

    override fun inboxStateById(inboxId: String, apiUrl: String, done: (state: NetInboxState?, err: String?) -> Unit) =
        ask("inboxStateById", "inboxId" to inboxId, "apiUrl" to apiUrl) { o, err -> done((o?.get("value") as? JsonObject)?.let(::netInboxStateOf), err) }

    override fun inboxIdForKey(privateKeyHex: String, done: (inboxId: String?, err: String?) -> Unit) =
        askId("inboxIdForKey", "privateKey" to privateKeyHex, done = done)

    /**
     * Blocking; the empty string means no answer, as with address.
     */
    override fun addressOfKey(privateKeyHex: String): String = value("addressOfKey", "privateKey" to privateKeyHex) ?: ""

    override fun signWithKey(privateKeyHex: String, message: String, done: (sigHex: String?, err: String?) -> Unit) =
        askId("signWithKey", "privateKey" to privateKeyHex, "message" to message, done = done)

    override fun addAccountKey(newKeyHex: String, done: (errorMessage: String?) -> Unit) =
        askDone("addAccountKey", "newKey" to newKeyHex, done = done)

    override fun setRecoveryKey(newKeyHex: String, done: (errorMessage: String?) -> Unit) =
        askDone("setRecoveryKey", "newKey" to newKeyHex, done = done)

    /**
     * The inbox id after the move comes back in "value".
     */
    override fun moveToNewInstallation(newKeyHex: String, newDbKeyHex: String, newDbFolder: String,
                                       done: (inboxId: String?, errorMessage: String?) -> Unit) =
        askId("moveToNewInstallation", "newKey" to newKeyHex, "newDbKey" to newDbKeyHex, "newDbFolder" to newDbFolder, done = done)

    override fun removeAccountKey(address: String, recoveryKeyHex: String, done: (errorMessage: String?) -> Unit) =
        askDone("removeAccountKey", "address" to address, "recoveryKey" to recoveryKeyHex, done = done)

    /**
     * The old key, database key and folder are passed through as given, and only success or
     * failure is reported back.
     */
    override fun importOldDatabase(oldKeyHex: String, oldDbKeyHex: String, oldDbFolder: String, done: (errorMessage: String?) -> Unit) =
        askDone("importOldDatabase", "oldKey" to oldKeyHex, "oldDbKey" to oldDbKeyHex, "oldDbFolder" to oldDbFolder, done = done)
}
