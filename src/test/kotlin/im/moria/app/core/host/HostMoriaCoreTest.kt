/*
 * Runs NetworkMoriaCore end to end against a LocalFacade started in a temporary home, and runs the
 * stubs/bin/moria script as a child process for enrolment, pairing and helper bootstrap. Cores
 * come from HostMoriaCore.connectOrNull, given the facade's info file and a keys file named per
 * account, so a second core with the same keys name reconnects as the same account. Changes that
 * arrive over the stream are awaited by polling the core's state flow. After each test every core
 * made is logged out, then the facade and any helper process the bootstrap test launched are
 * stopped.
 */
package im.moria.app.core.host

import im.moria.app.core.OutgoingFile
import im.moria.app.core.net.NetworkMoriaCore
import im.moria.app.core.net.randomHex
import im.moria.app.model.AgentGrant
import im.moria.app.model.AiApp
import im.moria.app.model.CommandAcl
import im.moria.app.model.EnrollDetails
import im.moria.app.model.FileKind
import im.moria.app.model.MessageBody
import im.moria.app.model.Role
import im.moria.app.model.WorkspaceState
import im.moria.app.stubs.LocalFacade
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class HostMoriaCoreTest {
    private val home = Files.createTempDirectory("moria-home").toFile()
    private val info = File(home, "local.json")
    private var started: LocalFacade? = null
    /**
     * The first read builds the facade and keeps it in started, so AfterTest closes a facade only
     * when some test used one.
     */
    private val facade: LocalFacade get() = started ?: LocalFacade(0, info).also { started = it }
    /**
     * Set only by the bootstrap test, from the pid in the info file, so the helper it launched is
     * destroyed afterwards.
     */
    private var helperPid: Long? = null
    private val cores = ArrayList<NetworkMoriaCore>()

    @AfterTest
    fun stop() = runBlocking<Unit> {
        // Cores are logged out first, while the facade they talk to is still open.
        cores.forEach { it.logout() }
        started?.close()
        helperPid?.let { ProcessHandle.of(it).ifPresent(ProcessHandle::destroy) }
    }

    private fun core(keys: String): NetworkMoriaCore {
        // Touching facade first makes sure it is running and has written the info file; without
        // one, connectOrNull gives null and the cast throws.
        facade
        return (HostMoriaCore.connectOrNull(info, File(home, keys)) as NetworkMoriaCore).also { cores += it }
    }

    private fun until(core: NetworkMoriaCore, what: (WorkspaceState) -> Boolean) = runBlocking<Unit> {
        // Checks the state every 25 ms and fails with a timeout if the condition does not hold
        // within 10 seconds.
        withTimeout(10_000) { while (!what(core.state.value)) delay(25) }
    }

    /** Starts stubs/bin/moria with [args] against this test's home and build. */
    private fun moria(vararg args: String): Process = ProcessBuilder(listOf("stubs/bin/moria") + args).redirectErrorStream(true)
        .apply { environment()["MORIA_HOME"] = home.path; environment()["MORIA_CLASSPATH"] = System.getProperty("java.class.path") }
        .start()

    @Test
    fun accountAndProjectLiveOnTheFacadeAndComeBackOnReconnect() = runBlocking<Unit> {
        val ada = core("ada")
        ada.createAccount("Ada", "ada")
        ada.createProject("Apollo", "🚀")
        assertEquals("Ada", ada.state.value.me?.name)
        val gid = ada.state.value.project!!.id
        assertEquals(listOf("Apollo"), ada.state.value.conversations.map { it.title })

        // The same keys name loads the same key, so this core must see Ada's id, her Owner role,
        // her handle and the Apollo chat come back from the facade.
        val again = core("ada")
        until(again) { s -> s.conversations.any { it.id == gid } }
        assertEquals(ada.state.value.me?.id, again.state.value.me?.id)
        assertEquals(Role.Owner, again.state.value.me?.role)
        assertEquals(ada.state.value.me?.id, again.findPerson("@ada")?.id)
    }

    /** Ada makes a project and invites Bob, a second account on the same facade; Bob joins. */
    private fun adaAndBob(): Triple<NetworkMoriaCore, NetworkMoriaCore, String> = runBlocking {
        val ada = core("ada")
        ada.createAccount("Ada", "ada")
        ada.createProject("Apollo", "🚀")
        val gid = ada.state.value.project!!.id
        // The invite grants the Member role and covers only the Apollo chat.
        val link = ada.createInvite(Role.Member, listOf(gid))
        val bob = core("bob")
        assertTrue(bob.joinWithInvite(link, "Bob", "bob"))
        // Ada polls once after Bob joins; only then does the helper wait for the chat to show up
        // in Bob's state.
        ada.poll()
        until(bob) { s -> s.conversations.any { it.id == gid } }
        Triple(ada, bob, gid)
    }

    @Test
    fun twoAccountsOnOneFacadeTalkThroughTheStream() = runBlocking<Unit> {
        val (ada, bob, gid) = adaAndBob()
        ada.sendMessage(gid, "hello Bob", null, null)
        until(bob) { s -> s.messages[gid].orEmpty().any { (it.body as? MessageBody.Text)?.text == "hello Bob" } }
        val hello = bob.state.value.messages.getValue(gid).first { (it.body as? MessageBody.Text)?.text == "hello Bob" }
        assertEquals(ada.state.value.me?.id, hello.senderId)
        // Passing hello.id as the reply target is what Ada later sees as inReplyTo.
        bob.sendMessage(gid, "hi Ada", hello.id, null)
        until(ada) { s -> s.messages[gid].orEmpty().any { it.inReplyTo == hello.id } }
        assertEquals(setOf("Ada", "Bob"), ada.state.value.people.map { it.name }.toSet())

        // Ada must see the DM titled with Bob's name, and her own openDm for Bob must return the
        // same id, not a new chat.
        val dm = bob.openDm(ada.state.value.me!!.id)!!
        bob.sendMessage(dm, "just us", null, null)
        until(ada) { s -> s.conversations.any { it.id == dm && it.title == "Bob" } }
        assertEquals(dm, ada.openDm(bob.state.value.me!!.id))
    }

    @Test
    fun aFileIsSealedUploadedAndOpenedByTheOtherAccount() = runBlocking<Unit> {
        val (ada, bob, gid) = adaAndBob()
        // 3,000 bytes of the pattern (i * 7) cut to a byte give content whose exact round trip
        // through sendFile and loadFile contentEquals can check.
        val bytes = ByteArray(3000) { (it * 7).toByte() }
        ada.sendFile(gid, OutgoingFile(bytes, "notes.bin", "application/octet-stream", FileKind.File))
        until(bob) { s -> s.messages[gid].orEmpty().any { it.body is MessageBody.File } }
        val m = bob.state.value.messages.getValue(gid).first { it.body is MessageBody.File }
        assertEquals("notes.bin", (m.body as MessageBody.File).name)
        assertTrue(bytes.contentEquals(bob.loadFile(gid, m.id)))
    }

    @Test
    fun anAgentEnrolsThroughTheMoriaCommandAndIsApproved() = runBlocking<Unit> {
        val ada = core("ada")
        ada.createAccount("Ada", "ada")
        ada.createProject("Apollo", "🚀")
        val gid = ada.state.value.project!!.id
        val token = ada.createEnrollmentToken(AiApp.ClaudeCode, EnrollDetails(name = "scout", model = "Claude"))
        // The second line of the manual steps is the moria command, and it must point at this
        // facade's loopback port so the child enrols against it.
        val command = token.manual.lines()[1]
        assertContains(command, "--directory http://127.0.0.1:${facade.port}")
        // Dropping "moria " and splitting on spaces passes the rest as arguments; this works only
        // while no argument contains a space.
        val p = moria(*command.removePrefix("moria ").split(" ").toTypedArray())
        val out = p.inputStream.bufferedReader()
        // The child's first line ends in "shows: " and four emoji; Ada's pending request must
        // carry the same four as its match code.
        val claimed = out.readLine()
        val emoji = claimed.substringAfter("shows: ").trim().split(" ")
        assertEquals(4, emoji.size, claimed)

        ada.poll()
        val request = ada.state.value.enrollments.single()
        assertEquals(emoji, request.matchCode)
        assertEquals("scout", request.proposedName)
        // Approving lets the waiting child finish: it exits 0, reports one chat, and the agent's
        // key appears under agents/.
        val agent = ada.approveEnrollment(request.id, AgentGrant("scout", emptyList(), CommandAcl.OnlyOperator, listOf(gid), 0.0))
        assertEquals(0, p.waitFor())
        assertEquals("Approved: scout is in 1 chat(s).", out.readLine())
        assertEquals("scout", agent.name)
        assertEquals(listOf(agent.id), ada.state.value.conversation(gid)?.agentIds)
        assertTrue(File(home, "agents/scout.key").exists())
        // A claimed code can't be claimed twice.
        assertEquals(1, moria(*command.removePrefix("moria ").split(" ").toTypedArray()).waitFor())
    }

    @Test
    fun aComputerPairsThroughTheMoriaCommandAndAnswersForItsAgents() = runBlocking<Unit> {
        val ada = core("ada")
        ada.createAccount("Ada", "ada")
        // A key file under agents/ gives the paired computer one agent, scout, to list in its
        // status.
        File(home, "agents").mkdirs()
        File(home, "agents/scout.key").writeText(randomHex(32))
        val pairing = ada.createHostPairing()
        // The extra --name is why the approved host is called mb.
        val p = moria(*pairing.manual.removePrefix("moria ").split(" ").toTypedArray(), "--name", "mb")
        val emoji = p.inputStream.bufferedReader().readLine().substringAfter("shows: ").trim().split(" ")

        ada.poll()
        val request = ada.state.value.enrollments.single()
        assertEquals(emoji, request.matchCode)
        val host = ada.approveHostPairing(request.id)
        assertEquals("mb", host.name)
        val status = ada.hostStatus(host.id)
        // The helper runs on this machine, so its status must report the local host name.
        assertEquals(InetAddress.getLocalHost().hostName, status.host)
        assertEquals(listOf("scout"), status.agents.map { it.name })
        // After the agent.pause command, the next status must show the single agent as paused.
        ada.hostCommand(host.id, "agent.pause", mapOf("name" to "scout"))
        assertTrue(ada.hostStatus(host.id).agents.single().paused)
    }

    @Test
    fun withoutAFacadeThereIsNoCore() {
        assertNull(HostMoriaCore.connectOrNull(info, File(home, "keys")))
        // Binding port 0 and closing the socket yields a port with nothing listening, so the info
        // file points at a dead address and connectOrNull must still give null.
        val dead = ServerSocket(0).use { it.localPort }
        info.writeText("""{"url":"http://127.0.0.1:$dead/local","host":"localhost"}""")
        assertNull(HostMoriaCore.connectOrNull(info, File(home, "keys")))
    }

    @Test
    fun bootstrapStartsTheHelperOrSaysWhyItCouldNot() = runBlocking<Unit> {
        val steps = ArrayList<String>()
        // A missing executable must fail with a detail that includes the full command line.
        val missing = HostBootstrap.start(listOf(File(home, "no-such-moria").path, "run", "--local"), info, File(home, "keys")) { steps += it }
        assertIs<HostBootstrap.Result.Failed>(missing)
        assertEquals("Couldn't start Moria's helper", missing.message)
        assertContains(missing.detail, "no-such-moria run --local")

        // The echoed text is the only trace of why this command exited 3, so the failure detail
        // must carry it.
        val crashed = HostBootstrap.start(listOf("sh", "-c", "echo port 5559 is taken; exit 3"), info, File(home, "keys")) { steps += it }
        assertIs<HostBootstrap.Result.Failed>(crashed)
        assertContains(crashed.detail, "port 5559 is taken")

        // env sets the same MORIA_HOME and MORIA_CLASSPATH that the moria helper function sets for
        // the stub script.
        val env = listOf("env", "MORIA_HOME=${home.path}", "MORIA_CLASSPATH=${System.getProperty("java.class.path")}")
        val ready = HostBootstrap.start(env + listOf("stubs/bin/moria", "run", "--local", "--port", "0"), info, File(home, "keys")) { steps += it }
        // The pid is taken from the info file before any assertion, so AfterTest can kill the
        // helper even if a later check fails.
        helperPid = Regex("\"pid\":(\\d+)").find(info.readText())?.groupValues?.get(1)?.toLong()
        assertIs<HostBootstrap.Result.Ready>(ready)
        cores += ready.core as NetworkMoriaCore
        // The last progress step reported before Ready is the wait for the helper.
        assertEquals("Waiting for Moria's helper…", steps.last())
        ready.core.createAccount("Ada", "ada")
        assertEquals("Ada", ready.core.state.value.me?.name)
    }
}
