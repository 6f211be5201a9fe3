/*
 * The core of the desktop app when the local facade runs: it reads the info file that
 * `moria run --local` writes, checks that the facade answers, and hands back a NetworkMoriaCore
 * whose transport is carried to the facade and whose directory is the one for the host the file
 * names. The account's keys stay in a folder next to the info file.
 */
package im.moria.app.core.host

import im.moria.app.core.MoriaCore
import im.moria.app.core.net.DirectoryApi
import im.moria.app.core.net.Endpoints
import im.moria.app.core.net.KeyStore
import im.moria.app.core.net.NetworkMoriaCore
import im.moria.app.core.net.logWarn
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

object HostMoriaCore {
    /** Moria's folder on this computer: MORIA_HOME, or ~/.moria. */
    val home: File = System.getenv("MORIA_HOME")?.let(::File) ?: File(System.getProperty("user.home"), ".moria")

    /** Where the local facade writes how to reach it. */
    val infoFile: File = File(home, "local.json")

    /** The info file's contents: the facade's url, the host it serves and, off the host's usual port, its directory. */
    class Info(val url: String, val host: String, val directory: String?) {
        val endpoints: Endpoints get() = Endpoints.forHost(host).let { e -> directory?.let { e.copy(directory = it) } ?: e }
    }

    fun readInfo(file: File = infoFile): Info? = runCatching {
        val o = Json.parseToJsonElement(file.readText()).jsonObject
        Info(o.str("url")!!, o.str("host") ?: "localhost", o.str("directory"))
    }.getOrNull()

    /** The network core over the facade named by [info], or null when there is none or it doesn't answer. */
    fun connectOrNull(info: File = infoFile, keys: File = File(home, "app")): MoriaCore? {
        val i = readInfo(info) ?: return null
        val transport = HostTransport(i.url)
        if (!transport.answers()) return null
        val e = i.endpoints
        val core = NetworkMoriaCore(transport, DirectoryApi(e.directory, transport), KeyStore(keys), e)
        runBlocking { runCatching { core.start() }.onFailure { logWarn("moria-host", "couldn't sign in", it) } }
        return core
    }
}
