/*
 * Stand-in for the `moria` command line, the two commands this app names:
 * - `moria run --local [--port N]`: the local facade and the directory (StandInFacade.kt,
 *   StandInDirectory.kt) on one loopback port, 5559 unless told otherwise (0 picks a free one);
 *   it writes the info file that HostMoriaCore reads and runs until stopped.
 * - `moria agent enroll --token T --name N --runtime R --model M [--bio B] [--directory URL]`:
 *   the agent side of an enrolment. It makes the agent a key and an inbox on the local facade,
 *   claims the code at the directory with a draft of its profile, keeps the key (and the agent's
 *   settings) under MORIA_HOME/agents, prints the 4 emoji to compare and waits for the owner to
 *   approve or deny.
 * - `moria pair <token> [--name N] [--directory URL]`: the computer side of a pairing. It claims
 *   the code the same way as a computer (runtime `host`, named after this machine unless told),
 *   and once approved answers the host-control requests that reach it until stopped: `status`,
 *   and `agent.pause`, `agent.resume` and `agent.set` on the agents kept under MORIA_HOME/agents.
 *   It runs no agent; each is reported as running.
 * stubs/bin/moria runs this.
 */
package im.moria.app.stubs

import com.sun.net.httpserver.HttpServer
import im.moria.app.core.host.HostMoriaCore
import im.moria.app.core.host.HostTransport
import im.moria.app.core.host.str
import im.moria.app.core.host.strings
import im.moria.app.core.net.NetInboxState
import im.moria.app.core.net.NetMessage
import im.moria.app.core.net.await
import im.moria.app.core.net.currentTimeMillis
import im.moria.app.core.net.httpRequest
import im.moria.app.core.net.randomHex
import im.moria.app.core.net.sha256Hex
import im.moria.app.model.AiApp
import im.moria.app.protocol.ContentTypeHostControl
import im.moria.app.protocol.EncodedAgentMessage
import im.moria.app.usageVersion
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import kotlin.system.exitProcess
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The directory's usual port for a local host (Endpoints.forHost("localhost")). */
const val LOCAL_DIRECTORY_PORT = 5559

/** The facade and the directory serving on one loopback port; writes [infoFile] and removes it on close. */
class LocalFacade(port: Int = LOCAL_DIRECTORY_PORT, private val infoFile: File = HostMoriaCore.infoFile) : AutoCloseable {
    val network = StandInNetwork()
    val directory = StandInDirectory(network)
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "moria-local").apply { isDaemon = true } }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int = server.address.port

    init {
        server.executor = pool
        server.createContext("/local/") { network.serve(it) }
        server.createContext("/") { directory.serve(it) }
        server.start()
        infoFile.parentFile?.mkdirs()
        infoFile.writeText(buildJsonObject {
            put("url", "http://127.0.0.1:${this@LocalFacade.port}/local")
            put("host", "localhost")
            if (this@LocalFacade.port != LOCAL_DIRECTORY_PORT) put("directory", "http://127.0.0.1:${this@LocalFacade.port}")
            put("pid", ProcessHandle.current().pid())
        }.toString())
    }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
        infoFile.delete()
    }
}

private fun options(args: List<String>): Map<String, String> =
    args.withIndex().filter { it.value.startsWith("--") }.associate { (i, k) -> k to (args.getOrNull(i + 1)?.takeIf { !it.startsWith("--") } ?: "") }

/** A request to [directory] signed by [agent] the way DirectoryApi signs: status and JSON reply. */
private suspend fun signed(agent: HostTransport, directory: String, method: String, path: String, body: String?): Pair<Int, JsonObject?> {
    val ts = currentTimeMillis()
    val sig = await<String> { agent.signPersonal("moria api v1\n$method $path\n$ts\n${sha256Hex(body ?: "")}", it) }
    val res = httpRequest(method, directory.trimEnd('/') + path, mapOf("content-type" to "application/json",
        "x-moria-address" to agent.address(), "x-moria-timestamp" to ts.toString(), "x-moria-signature" to sig), body)
    return res.status to runCatching { Json.parseToJsonElement(res.body).jsonObject }.getOrNull()
}

/** A new key and inbox on a local facade, and the directory to claim codes at. */
private class Connected(val transport: HostTransport, val key: String, val inbox: String, val directory: String)

/** Connects [app] with a new key to the local facade named in [info]; `--directory` of [o] overrides the facade's. */
private suspend fun connected(o: Map<String, String>, info: File, app: String): Connected {
    val facade = HostMoriaCore.readInfo(info) ?: error("the local facade is not running (expected $info); start it with: moria run --local")
    val transport = HostTransport(facade.url)
    val key = randomHex(32)
    await<String> { done -> transport.connect(key, randomHex(32), facade.endpoints.api, facade.endpoints.history, app) { e, a -> done(a, e) } }
    return Connected(transport, key, await<NetInboxState> { transport.inboxState(it) }.inboxId,
        o["--directory"]?.takeIf { it.isNotEmpty() } ?: facade.endpoints.directory)
}

/**
 * Claims [token] at [c]'s directory as [c] with [draft], tells the 4 emoji through [say] (after
 * [claimed] has run), then waits `--wait` seconds of [o] (15 minutes unless told) for the owner's
 * decision. The approved enrolment, or null.
 */
private suspend fun claim(o: Map<String, String>, c: Connected, token: String, draft: JsonObject,
                          say: (String) -> Unit, claimed: () -> Unit = {}): JsonObject? {
    val body = buildJsonObject { put("token", token); put("profileDraft", draft) }.toString()
    val (status, r) = signed(c.transport, c.directory, "POST", "/v1/enrollments/claim", body)
    if (status != 200 || r == null) error(r?.str("error") ?: "the directory refused the code (HTTP $status)")
    claimed()
    say("Enrolment ${r.str("id")} claimed for ${draft.str("name")}. Check that your app shows: ${r.strings("sas").joinToString(" ")}")
    val deadline = currentTimeMillis() + 1000 * (o["--wait"]?.toLongOrNull() ?: 900)
    while (currentTimeMillis() < deadline) {
        val (_, e) = signed(c.transport, c.directory, "GET", "/v1/enrollments/${r.str("id")}", null)
        when (e?.str("status")) {
            "approved" -> return e
            "denied" -> return null.also { say("Denied.") }
        }
        delay(1000)
    }
    say("No decision in time.")
    return null
}

/**
 * Claims an enrolment code as the agent named in [o], keeps its key and settings under [home], tells
 * the 4 emoji through [say], then waits for the owner's decision. True when approved.
 */
suspend fun enroll(o: Map<String, String>, info: File = HostMoriaCore.infoFile, home: File = HostMoriaCore.home, say: (String) -> Unit): Boolean {
    val token = o["--token"]?.takeIf { it.isNotEmpty() } ?: error("--token is required")
    val agent = connected(o, info, "moria-agent")
    val name = o["--name"]?.takeIf { it.isNotEmpty() && !it.startsWith("<") } ?: "myagent"
    val runtime = o["--runtime"] ?: "other"
    val model = o["--model"]?.takeIf { !it.startsWith("<") } ?: ""
    val draft = buildJsonObject {
        put("name", name); put("inboxId", agent.inbox); put("runtime", runtime)
        put("model", model); put("egress", o["--egress"] ?: "third_party")
        put("host", InetAddress.getLocalHost().hostName); o["--bio"]?.let { put("bio", it) }
    }
    val e = claim(o, agent, token, draft, say) {
        File(home, "agents").mkdirs()
        File(home, "agents/$name.key").writeText(agent.key)
        File(home, "agents/$name.json").writeText(buildJsonObject { put("runtime", runtime); put("model", model) }.toString())
    } ?: return false
    say("Approved: $name is in ${((e["grant"] as? JsonObject)?.strings("groups")).orEmpty().size} chat(s).")
    return true
}

/**
 * Claims a pairing code as this computer, tells the 4 emoji through [say], and once approved answers
 * host-control requests until the facade goes away. False when not approved.
 */
suspend fun pair(token: String, o: Map<String, String>, info: File = HostMoriaCore.infoFile, home: File = HostMoriaCore.home, say: (String) -> Unit): Boolean {
    val computer = connected(o, info, "moria")
    val host = InetAddress.getLocalHost().hostName
    val name = o["--name"]?.takeIf { it.isNotEmpty() } ?: host
    val draft = buildJsonObject { put("name", name); put("inboxId", computer.inbox); put("runtime", "host"); put("host", host) }
    val started = currentTimeMillis()
    val closed = CompletableDeferred<String?>()
    // Listening from the start, so a request sent as soon as the owner approves is answered.
    computer.transport.streamAllMessages({ m -> hostReply(m, home, host, started)?.let { computer.transport.send(m.groupId, it) { _, _ -> } } }, { closed.complete(it) })
    claim(o, computer, token, draft, say) ?: return false
    say("Paired: $name answers your app until stopped.")
    say("moria: stopped (${closed.await() ?: "the local facade went away"})")
    return true
}

/** The host-control response to [m] when it is a request, as this computer keeps its agents under [home]. */
private fun hostReply(m: NetMessage, home: File, host: String, started: Long): EncodedAgentMessage? {
    if (m.contentType != ContentTypeHostControl) return null
    val req = runCatching { Json.parseToJsonElement(m.text).jsonObject }.getOrNull()?.takeIf { it.str("kind") == "request" } ?: return null
    val args = req["args"] as? JsonObject ?: JsonObject(emptyMap())
    val reply = runCatching { hostAnswer(req.str("cmd"), args, home, host, started) }
    val out = buildJsonObject {
        put("kind", "response"); put("id", req.str("id")); put("ok", reply.isSuccess)
        reply.getOrNull()?.let { put("result", it) }
        reply.exceptionOrNull()?.let { put("error", it.message) }
    }
    return EncodedAgentMessage(ContentTypeHostControl, mapOf("encoding" to "utf-8"), null, out.toString().encodeToByteArray())
}

private fun hostAnswer(cmd: String?, args: JsonObject, home: File, host: String, started: Long): JsonElement? {
    val agents = File(home, "agents").listFiles { f -> f.name.endsWith(".key") }.orEmpty().map { it.name.removeSuffix(".key") }.sorted()
    fun settings(name: String) = File(home, "agents/$name.json")
    fun read(name: String) = runCatching { Json.parseToJsonElement(settings(name).readText()).jsonObject }.getOrDefault(JsonObject(emptyMap()))
    fun edit(change: Map<String, JsonElement>): JsonElement? {
        val name = args.str("name")?.takeIf { it in agents } ?: error("No agent named ${args.str("name")} here.")
        settings(name).writeText(JsonObject(read(name) + change).toString())
        return null
    }
    return when (cmd) {
        "status" -> buildJsonObject {
            put("version", usageVersion); put("host", host); put("service", false); put("startedAt", started)
            put("agents", buildJsonArray {
                for (name in agents) add(read(name).let { a ->
                    val runtime = a.str("runtime")
                    buildJsonObject {
                        put("name", name); put("running", true); put("paused", a["paused"]?.jsonPrimitive?.booleanOrNull == true)
                        put("provider", AiApp.entries.firstOrNull { it.runtime == runtime }?.label ?: runtime.orEmpty())
                        put("model", a.str("model") ?: ""); put("driven", runtime == AiApp.ClaudeCode.runtime)
                        a.str("session")?.let { put("session", it) }; a.str("tools")?.let { put("tools", it) }
                    }
                })
            })
        }
        "agent.pause", "agent.resume" -> edit(mapOf("paused" to JsonPrimitive(cmd == "agent.pause")))
        "agent.set" -> edit(args.filterKeys { it == "session" || it == "tools" })
        else -> error("This moria doesn't know $cmd.")
    }
}

fun main(args: Array<String>) {
    val o = options(args.toList())
    when {
        args.take(2) == listOf("run", "--local") -> {
            val f = LocalFacade(o["--port"]?.toIntOrNull() ?: LOCAL_DIRECTORY_PORT)
            Runtime.getRuntime().addShutdownHook(Thread { f.close() })
            println("moria: local facade and directory on http://127.0.0.1:${f.port} (${HostMoriaCore.infoFile})")
            Thread.currentThread().join()
        }
        args.take(2) == listOf("agent", "enroll") || args.firstOrNull() == "pair" && args.size > 1 -> try {
            val ok = runBlocking { if (args[0] == "pair") pair(args[1], o) { println(it) } else enroll(o) { println(it) } }
            exitProcess(if (ok) 0 else 1)
        } catch (e: Exception) {
            System.err.println("moria: ${e.message}")
            exitProcess(1)
        }
        else -> {
            System.err.println("usage: moria run --local [--port N] | moria agent enroll --token T --name N --runtime R --model M | moria pair TOKEN [--name N]")
            exitProcess(2)
        }
    }
}
