/*
 * First launch of the installed app: use the local facade if one answers, otherwise start the
 * helper (`moria run --local`), wait for it to write its info file and answer, and connect. Each
 * stage is reported as a step; a failure carries a short message and the details (the command,
 * the error, the end of the helper's log) to copy.
 */
package im.moria.app.core.host

import im.moria.app.core.MoriaCore
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** How long the helper may take to answer. */
private const val HELPER_WAIT_MS = 30_000L

/** How much of the helper's log goes into a failure's details. */
private const val LOG_TAIL_CHARS = 4_000

object HostBootstrap {
    sealed interface Result {
        class Ready(val core: MoriaCore) : Result
        class Failed(val message: String, val detail: String) : Result
    }

    /** Whether this is the installed app, as the packager's launcher tells. */
    val isPackaged: Boolean get() = System.getProperty("jpackage.app-path") != null

    /** The helper's command: the `moria` packaged beside the app, else the one on PATH. */
    val helper: List<String>
        get() = listOf(System.getProperty("compose.application.resources.dir")?.let { File(it, "moria") }
            ?.takeIf { it.canExecute() }?.path ?: "moria", "run", "--local")

    suspend fun start(
        command: List<String> = helper,
        info: File = HostMoriaCore.infoFile,
        keys: File = File(HostMoriaCore.home, "app"),
        onStep: (String) -> Unit,
    ): Result = withContext(Dispatchers.IO) {
        onStep("Looking for Moria's helper…")
        HostMoriaCore.connectOrNull(info, keys)?.let { return@withContext Result.Ready(it) }
        onStep("Starting Moria's helper…")
        info.parentFile?.mkdirs()
        val log = File(info.parentFile, "helper.log")
        val proc = try {
            ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start()
        } catch (e: IOException) {
            return@withContext Result.Failed("Couldn't start Moria's helper", "${command.joinToString(" ")}\n$e")
        }
        onStep("Waiting for Moria's helper…")
        val deadline = System.currentTimeMillis() + HELPER_WAIT_MS
        while (System.currentTimeMillis() < deadline) {
            HostMoriaCore.connectOrNull(info, keys)?.let { return@withContext Result.Ready(it) }
            if (!proc.isAlive) {
                return@withContext Result.Failed("Moria's helper stopped",
                    "${command.joinToString(" ")}\nexit code ${proc.exitValue()}\n${log.readText().takeLast(LOG_TAIL_CHARS)}")
            }
            delay(250)
        }
        proc.destroy()
        Result.Failed("Moria's helper didn't start", "${command.joinToString(" ")}\nno answer in ${HELPER_WAIT_MS / 1000} s\n" +
            log.readText().takeLast(LOG_TAIL_CHARS))
    }
}
