/*
 * Stand-in for the `moria` command line, the two commands this app names:
 * - `moria run --local [--port N]`: the local facade and the directory (StandInFacade.kt,
 *   StandInDirectory.kt) on one loopback port, 5559 unless told otherwise (0 picks a free one);
 *   it writes the info file that HostMoriaCore reads and runs until stopped.
 * - `moria agent enroll --token T --name N --runtime R --model M [--bio B] [--directory URL]`:
 *   the agent side of an enrolment. It makes the agent a key and an inbox on the local facade,
 *   claims the code at the directory with a draft of its profile, keeps the key under
 *   MORIA_HOME/agents, prints the 4 emoji to compare and waits for the owner to approve or deny.
 * stubs/bin/moria runs this.
 */
package im.moria.app.stubs

import com.sun.net.httpserver.HttpServer
import im.moria.app.core.host.HostMoriaCore
import im.moria.app.core.host.HostTransport
import im.moria.app.core.host.str
import im.moria.app.core.host.strings
import im.moria.app.core.net.NetInboxState
import im.moria.app.core.net.await
import im.moria.app.core.net.currentTimeMillis
import im.moria.app.core.net.httpRequest
import im.moria.app.core.net.randomHex
import im.moria.app.core.net.sha256Hex
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import kotlin.system.exitProcess
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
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

/**
 * Claims an enrolment code as the agent named in [o], tells the 4 emoji through [say], then waits
 * for the owner's decision (`--wait` seconds, 15 minutes unless told). True when approved.
 */
suspend fun enroll(o: Map<String, String>, info: File = HostMoriaCore.infoFile, home: File = HostMoriaCore.home, say: (String) -> Unit): Boolean {
    val token = o["--token"]?.takeIf { it.isNotEmpty() } ?: error("--token is required")
    val facade = HostMoriaCore.readInfo(info) ?: error("the local facade is not running (expected $info); start it with: moria run --local")
    val directory = o["--directory"]?.takeIf { it.isNotEmpty() } ?: facade.endpoints.directory
    val name = o["--name"]?.takeIf { it.isNotEmpty() && !it.startsWith("<") } ?: "myagent"
    val agent = HostTransport(facade.url)
    val key = randomHex(32)
    await<String> { done -> agent.connect(key, randomHex(32), facade.endpoints.api, facade.endpoints.history, "moria-agent") { e, a -> done(a, e) } }
    val inbox = await<NetInboxState> { agent.inboxState(it) }.inboxId
    val body = buildJsonObject {
        put("token", token)
        put("profileDraft", buildJsonObject {
            put("name", name); put("inboxId", inbox); put("runtime", o["--runtime"] ?: "other")
            put("model", o["--model"]?.takeIf { !it.startsWith("<") } ?: ""); put("egress", o["--egress"] ?: "third_party")
            put("host", InetAddress.getLocalHost().hostName); o["--bio"]?.let { put("bio", it) }
        })
    }.toString()
    val (status, r) = signed(agent, directory, "POST", "/v1/enrollments/claim", body)
    if (status != 200 || r == null) error(r?.str("error") ?: "the directory refused the code (HTTP $status)")
    File(home, "agents").mkdirs()
    File(home, "agents/$name.key").writeText(key)
    say("Enrolment ${r.str("id")} claimed for $name. Check that your app shows: ${r.strings("sas").joinToString(" ")}")
    val deadline = currentTimeMillis() + 1000 * (o["--wait"]?.toLongOrNull() ?: 900)
    while (currentTimeMillis() < deadline) {
        val (_, e) = signed(agent, directory, "GET", "/v1/enrollments/${r.str("id")}", null)
        when (e?.str("status")) {
            "approved" -> return true.also { say("Approved: $name is in ${((e["grant"] as? JsonObject)?.strings("groups")).orEmpty().size} chat(s).") }
            "denied" -> return false.also { say("Denied.") }
        }
        delay(1000)
    }
    say("No decision in time.")
    return false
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
        args.take(2) == listOf("agent", "enroll") -> try {
            exitProcess(if (runBlocking { enroll(o) { println(it) } }) 0 else 1)
        } catch (e: Exception) {
            System.err.println("moria: ${e.message}")
            exitProcess(1)
        }
        else -> {
            System.err.println("usage: moria run --local [--port N] | moria agent enroll --token T --name N --runtime R --model M")
            exitProcess(2)
        }
    }
}
