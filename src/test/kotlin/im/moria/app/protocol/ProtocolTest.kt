/*
 * Tests the chat protocol's codecs, folds and plans. Calls and host control requests are written
 * as canonical JSON. Reactions, presence, files, group info, instructions and profiles are parsed
 * strictly, so bad fields are rejected or dropped. Message lists are folded into calls, reaction
 * counts and instruction history, and the tests also cover the plans for removing members and
 * deleting a chat. Most checks pair an encode with a parse and then feed one malformed variant,
 * expecting null or a refusal.
 */
package im.moria.app.protocol

import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ProtocolTest {
    /**
     * Wraps a JSON literal in Body, the form that encodeCall, validateCall and FoldInput take.
     */
    private fun body(s: String) = Body(Json.parseToJsonElement(s).jsonObject)
    /**
     * Fixed-length fills are passed where the code takes a call id (22 chars), a key (43) and the
     * three distinct addresses a, b and c (64 each).
     */
    private val callId = "A".repeat(22)
    private val key = "k".repeat(43)
    private val a = "a".repeat(64)
    private val b = "b".repeat(64)
    private val c = "c".repeat(64)

    @Test
    fun callsEncodeAsCanonicalJsonAndRefuseMisplacedFields() {
        // canonical sorts object keys at every depth, including objects inside arrays, but keeps
        // array order and keeps explicit nulls.
        assertEquals("""{"a":[{"x":1,"y":2}],"b":{"c":null,"d":"e"}}""",
            canonical(Json.parseToJsonElement("""{"b":{"d":"e","c":null},"a":[{"y":2,"x":1}]}""")))
        val m = encodeCall(body("""{"v":1,"kind":"end","callId":"$callId","reason":"ended","durationSec":65}"""))
        // The content is the canonical form with keys sorted, whatever order the body used, and
        // durationSec 65 becomes the fallback "Call, 1 min".
        assertEquals("""{"callId":"$callId","durationSec":65,"kind":"end","reason":"ended","v":1}""", m.content.decodeToString())
        assertEquals("Call, 1 min", m.fallback)
        assertTrue(isCallType(m.type))
        // An answer that carries media throws InvalidAgentMessage, and the message names both the
        // field and the kind.
        val e = assertFailsWith<InvalidAgentMessage> {
            encodeCall(body("""{"v":1,"kind":"answer","callId":"$callId","media":"audio"}"""))
        }
        assertTrue("media is not allowed for answer" in e.message!!)
        // validateCall returns every problem instead of stopping at the first one, and the string
        // "1" fails the version check.
        assertEquals(listOf("v must be 1", "kind is unknown"), validateCall(body("""{"v":"1","kind":"x","callId":"$callId"}""")))
    }

    @Test
    fun callFoldHonoursOnlyTheCallersAndIgnoresAgents() {
        fun m(id: String, from: String, at: Long, json: String) = FoldInput(id, from, at, body(json))
        val msgs = listOf(
            m("1", a, 0, """{"v":1,"kind":"invite","callId":"$callId","media":"video","key":"$key"}"""),
            m("2", "agent", 1, """{"v":1,"kind":"invite","callId":"${"B".repeat(22)}","media":"audio","key":"$key"}"""),
            m("3", b, 10_000, """{"v":1,"kind":"answer","callId":"$callId"}"""),
            m("4", c, 20_000, """{"v":1,"kind":"end","callId":"$callId","reason":"declined"}"""),
            m("5", b, 73_500, """{"v":1,"kind":"end","callId":"$callId","reason":"ended","durationSec":999}"""),
            m("6", c, 80_000, """{"v":1,"kind":"invite","callId":"${"C".repeat(22)}","media":"audio","key":"$key"}"""),
        )
        // The predicate marks "agent" as an agent, so its invite for the B call yields no call.
        // The first call runs from b's answer at 10 000 to b's end at 73 500, which gives 63 s
        // rather than the 999 the end message claims. c's "declined" at 20 000 does not end it.
        val calls = foldCalls(msgs) { it == "agent" }
        assertEquals(listOf(callId, "C".repeat(22)), calls.map { it.callId })
        assertEquals(63L, calls[0].durationSec)
        assertEquals("Video call, 1 min", callLine(calls[0], a, 100_000))
        // The C call was invited at 80 000 and still rings 30 s later. One millisecond after that,
        // the caller c sees "No answer" while a sees "Missed call".
        assertEquals("ringing", callStatus(calls[1], 110_000))
        assertEquals("No answer", callLine(calls[1], c, 110_001))
        assertEquals("Missed call", callLine(calls[1], a, 110_001))
    }

    @Test
    fun reactionsParseStrictlyAndFoldToOneVotePerSender() {
        // A string version, or an emoji containing a space, makes the parse return null rather
        // than a partial Reaction.
        assertNull(parseReaction("""{"v":"1","ref":"m1","emoji":"👍","action":"add"}"""))
        assertNull(parseReaction("""{"v":1,"ref":"m1","emoji":"a b","action":"add"}"""))
        val r = Reaction("m1", "👍", add = true)
        assertEquals(r, parseReaction(encodeReaction(r)))
        fun e(id: String, who: String, at: Long, emoji: String, add: Boolean) = ReactionEvent(id, who, at, Reaction("m1", emoji, add))
        // The events arrive out of order. A adds 👍 at 1, removes it at 3 and adds ❤ at 4. B's 👍 at
        // time 2 comes twice under different ids and is counted once.
        val folded = foldReactions(listOf(
            e("4", "A", 4, "❤", true), e("1", "A", 1, "👍", true), e("2", "B", 2, "👍", true),
            e("2b", "B", 2, "👍", true), e("3", "A", 3, "👍", false),
        ))
        assertEquals(mapOf("m1" to listOf(ReactionCount("👍", listOf("B")), ReactionCount("❤", listOf("A")))), folded)
    }

    @Test
    fun presenceRejectsBadTtlAndClampsOptionalFields() {
        // With no ttlMs, typing gets 30 000, and a queued value of 150 comes back as 99.
        assertEquals(Presence("typing", 30_000, "working", null, 99),
            parsePresence("""{"v":1,"state":"typing","stage":"working","queued":150}"""))
        // A ttl of 45 000 is refused for typing and idle alike. Idle with a ttl of 5 keeps that
        // ttl, drops its stage and reads queued as 0.
        assertNull(parsePresence("""{"v":1,"state":"typing","ttlMs":45000}"""))
        assertNull(parsePresence("""{"v":1,"state":"idle","ttlMs":45000}"""))
        assertEquals(Presence("idle", 5, null, null, 0), parsePresence("""{"v":1,"state":"idle","ttlMs":5,"stage":"working"}"""))
    }

    @Test
    fun fileMessagesRoundTripAndFailClosed() {
        val f = FileMessage(1, "file", "https://api.chat.example/v1/blobs/x", 10, a, b, "c".repeat(24), "notes.pdf", mime = "application/pdf")
        // encodeFileMessage leaves caption out when there is none, and parsing rebuilds an equal
        // FileMessage.
        val text = encodeFileMessage(f)
        assertFalse("caption" in text)
        assertEquals(f, parseFileMessage(text))
        assertEquals("Sent a file: notes.pdf", fileFallback(f))
        // A plain http URL passes only for localhost. Another host, an upper-case nonce, a size of
        // 25 MiB plus 17 bytes, or a body with only v each make the parse return null.
        assertTrue(validFile(f.copy(url = "http://localhost:5559/v1/blobs/x")))
        assertNull(parseFileMessage(encodeFileMessage(f.copy(url = "http://evil.example/x"))))
        assertNull(parseFileMessage(encodeFileMessage(f.copy(nonce = "C".repeat(24)))))
        assertNull(parseFileMessage(encodeFileMessage(f.copy(size = 25L * 1024 * 1024 + 17))))
        assertNull(parseFileMessage("""{"v":1}"""))
    }

    @Test
    fun groupInfoRoundTripsAndDrivesRemovalAndCommands() {
        val appData = """{"v":1,"agents":{"$b":{"name":"Bot","operator":"$a","egress":"local"},
            "$c":{"name":"helper","operator":"$a","egress":"third_party","commandsFrom":"admins"}},"policy":{"maxHops":2}}"""
        // Parsing keeps both agents and the maxHops policy. Serializing sorts keys, so egress is
        // written before name.
        val info = parseGroupInfo(appData)!!
        assertEquals(GroupPolicy(maxHops = 2), info.policy)
        val text = serializeGroupInfo(info)
        assertTrue(text.startsWith("""{"agents":{"$b":{"egress":"local","name":"Bot""""))
        assertEquals(info, parseGroupInfo(text))
        // Renaming helper to BOT, which equals Bot apart from case, makes the whole parse return
        // null; so does raising maxHops to 17.
        assertNull(parseGroupInfo(appData.replace("helper", "BOT")))
        assertNull(parseGroupInfo(appData.replace("\"maxHops\":2", "\"maxHops\":17")))

        // b sets no commandsFrom, so its operator a may command it without admin rights but admin
        // c may not. c takes commands from admins, so admin x may.
        assertFalse(mayCommand(info, b, c, senderIsAdmin = true))
        assertTrue(mayCommand(info, b, a, senderIsAdmin = false))
        assertTrue(mayCommand(info, c, "x", senderIsAdmin = true))
        val g = RemovalGroup(listOf(a, b, c, "d"), admins = listOf("d"), superAdmins = listOf("e"), info = info)
        // When admin d removes a, the plan also removes b and c, the agents a operates, and lists
        // them as the agents to drop. Removing oneself, or acting as a non-admin, is refused.
        assertEquals(RemovalPlan.Remove(listOf(a, b, c), listOf(b, c)), removalPlan(g, "d", a))
        assertEquals(RemovalPlan.Refused("self"), removalPlan(g, "d", "d"))
        assertEquals(RemovalPlan.Refused("not-admin"), removalPlan(g, a, b))
    }

    @Test
    fun instructionsRoundTripAndTheEarliestAdminVersionWins() {
        val g = GroupInstructions(2, "Be brief", mapOf(b to InstructionSection("Bot", "Use metric")), a, 5)
        val text = encodeGroupInstructions(g)
        assertEquals(g, parseGroupInstructions(text))
        // Writing the version as a quoted string makes the parse return null.
        assertNull(parseGroupInstructions(text.replace("\"version\":2", "\"version\":\"2\"")))
        assertEquals(AgentInstructions(2, "Be brief", "Use metric"), instructionsFor(g, b))
        assertEquals("Ann updated the group instructions (v2)", instructionsFallback(g, "Ann"))
        val events = listOf(
            InstructionsEvent("x", "stranger", 0, g.copy(version = 9)),
            InstructionsEvent("b", a, 2, g.copy(text = "later")),
            InstructionsEvent("a", a, 2, g),
            InstructionsEvent("c", a, 1, g.copy(version = 1)),
        )
        // Only a passes the predicate, so the stranger's version 9 is ignored. Of a's two
        // version-2 events at time 2, only id "a" survives, and the history runs a and then the
        // version-1 event c.
        val history = instructionsHistory(events) { it == a }
        assertEquals(listOf("a", "c"), history.map { it.id })
        assertEquals("a", currentInstructions(events) { it == a }?.id)
    }

    @Test
    fun profilesKeepValidFieldsAndCheckThePhoto() {
        // The fake hash reverses the text and the decoder fails only on "bad", so data "abc"
        // checks out against sha256 "cba".
        val sha: (ByteArray) -> String = { it.decodeToString().reversed() }
        val b64: (String) -> ByteArray? = { if (it == "bad") null else it.encodeToByteArray() }
        val p = readProfile(
            """{"v":1,"rev":3,"name":"  Ann  ","timeZone":"UTC+1","links":[{"url":"http://x"}],
               "photo":{"mime":"image/jpeg","data":"abc","sha256":"cba"}}""", sha, b64)!!
        // The name comes back trimmed. The timeZone and the http link are dropped and left at
        // their defaults, and the photo stays because its hash matches.
        assertEquals(ProfileFields(3, name = "Ann", photo = ProfilePhoto("image/jpeg", "abc", "cba")), p)
        // A string rev rejects the whole profile, but a photo whose hash does not match only loses
        // the photo.
        assertNull(readProfile("""{"v":1,"rev":"3"}""", sha, b64))
        assertNull(readProfile("""{"v":1,"rev":3,"photo":{"mime":"image/jpeg","data":"abc","sha256":"abc"}}""", sha, b64)!!.photo)
        val cleared = ProfileFields(4, links = emptyList(), photoRemoved = true)
        assertEquals(cleared, readProfile(encodeProfile(cleared), sha, b64))
    }

    @Test
    fun deletingAChatHandsOwnershipOverBeforeLeaving() {
        // a is the super admin and operates bot, and c is the only admin. The plan removes and
        // unregisters bot, hands over to c, then leaves, denies and forgets; non-owner b and any
        // DM are refused.
        val chat = DeleteChat(false, listOf(a, b, c, "bot"), admins = listOf(c), superAdmins = listOf(a), agents = mapOf("bot" to a))
        assertEquals(DeletePlan.Steps(listOf(DeleteStep.Remove(listOf("bot")), DeleteStep.Unregister(listOf("bot")),
            DeleteStep.HandOver(c), DeleteStep.Leave, DeleteStep.Deny, DeleteStep.Forget)), deletePlan(chat, a, everyone = false))
        assertEquals(DeletePlan.Refused("not-owner"), deletePlan(chat, b, everyone = true))
        assertEquals(DeletePlan.Refused("dm"), deletePlan(chat.copy(dm = true), a, everyone = true))
    }

    @Test
    fun hostControlRequestsAndReplies() {
        val req = encodeHostControlRequest("r1", "status")
        // The request is canonical JSON with sorted keys, and empty args encode the same as no
        // args.
        assertEquals("""{"cmd":"status","id":"r1","kind":"request","v":1}""", req.content.decodeToString())
        assertEquals(req, encodeHostControlRequest("r1", "status", JsonObject(emptyMap())))
        assertEquals(HostReply("r1", false, null, "busy"), parseHostReply("""{"kind":"response","id":"r1","ok":false,"error":"busy"}"""))
        // A response without ok parses to null, and the wire type list holds 10 distinct values.
        assertNull(parseHostReply("""{"kind":"response","id":"r1"}"""))
        assertEquals(10, moriaWireTypes().toSet().size)
    }

    @Test
    fun agentPhotoSignatureMustComeFromTheAgentsAddresses() = runTest {
        val entry = AgentEntry("bot", a, "local", photo = AgentPhoto("https://x/p.jpg", c), psig = "sig")
        // signed recovers 0xAB only for "sig" over the photo message built for address b. The
        // address list holds 0xab, so the match ignores case.
        val signed: suspend (String, String) -> String = { msg, sig -> if (sig == "sig" && msg == agentPhotoMessage(b, entry.photo!!)) "0xAB" else "0x00" }
        assertTrue(checkPhotoSig(entry, b, { listOf("0xab") }, signed))
        assertFalse(checkPhotoSig(entry, b, { listOf("0xcd") }, signed))
        // A recovery that throws, a different address or a missing psig each give false rather
        // than an exception.
        assertFalse(checkPhotoSig(entry, b, { listOf("0xab") }, { _, _ -> error("no") }))
        assertFalse(checkPhotoSig(entry.copy(psig = null), b, { listOf("0xab") }, signed))
    }
}
