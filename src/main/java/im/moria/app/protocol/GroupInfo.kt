/*
 * Parses, validates and serializes a group's JSON app-data, which is a version-1 object holding a
 * registry of agents keyed by inbox id and a policy block. Validation is all-or-nothing: every
 * check returns null instead of throwing, so callers get either a fully valid GroupInfo or null.
 * serializeGroupInfo and agentEntryJson write back the same keys the parsers read. removalPlan and
 * mayCommand then make decisions from a parsed GroupInfo.
 *
 * Pairs the group's agents, keyed by string, with its policy.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

data class GroupInfo(
    val agents: Map<String, AgentEntry>,
    val policy: GroupPolicy,
)

/**
 * Inbox ids are exactly 64 lowercase hex characters. Uppercase fails because, unlike NAME, this
 * regex has no IGNORE_CASE.
 */
private val INBOX = Regex("^[0-9a-f]{64}$")
/**
 * Uniqueness of names is checked case-insensitively in parseGroupInfo, matching this
 * case-insensitive pattern.
 */
private val NAME = Regex("^[a-z0-9_-]{1,32}$", RegexOption.IGNORE_CASE)
private val EGRESS_VALUES = setOf("local", "own_server", "third_party")
private val CMD = setOf("owner", "admins", "anyone")
private val ADD = setOf("owner", "admins", "members")
private val json = Json { ignoreUnknownKeys = true }
/**
 * Shared by sig, osig and psig: 0x followed by exactly 130 hex digits, in either case.
 */
private val SIG = Regex("^0x[0-9a-fA-F]{130}$")

/**
 * Returns a value only for a JSON string, so numbers, booleans, JSON null, objects and arrays give
 * null. Callers then check o[k] to tell an absent key from a present key of the wrong type.
 */
private fun str(o: JsonObject, k: String): String? {
    val p = o[k] as? JsonPrimitive ?: return null
    return if (p.isString) p.contentOrNull else null
}

/**
 * Stops at the first failed rule. name, operator and egress are required. Every other key is
 * optional, but once present its value must be valid: {"model": 5} rejects the entry rather than
 * being dropped.
 */
fun parseAgentEntry(el: JsonElement): AgentEntry? {
    val o = el as? JsonObject ?: return null
    val name = str(o, "name") ?: return null
    if (!NAME.matches(name)) return null
    val operator = str(o, "operator") ?: return null
    if (!INBOX.matches(operator)) return null
    val egress = str(o, "egress") ?: return null
    if (egress !in EGRESS_VALUES) return null
    val runtime = str(o, "runtime")
    val model = str(o, "model")
    // A present key whose value is not a string, or is empty or longer than 64 chars, rejects the
    // whole entry.
    if (o["runtime"] != null && (runtime == null || runtime.length !in 1..64)) return null
    if (o["model"] != null && (model == null || model.length !in 1..64)) return null
    val commandsFrom = str(o, "commandsFrom")
    if (o["commandsFrom"] != null && (commandsFrom == null || commandsFrom !in CMD)) return null
    val sig = str(o, "sig")
    if (o["sig"] != null && (sig == null || !SIG.matches(sig))) return null
    val osig = str(o, "osig")
    if (o["osig"] != null && (osig == null || !SIG.matches(osig))) return null
    // bio: an optional self-description of at most 280 chars.
    val bio = str(o, "bio")
    if (o["bio"] != null && (bio == null || bio.length > 280)) return null
    // dm: a reach mode, one of owner|groups|anyone.
    val dm = str(o, "dm")
    if (o["dm"] != null && (dm == null || dm !in setOf("owner", "groups", "anyone"))) return null
    // budget.{tokens,per}: both required when present; tokens a positive number,
    // per one of hour|day|week|month.
    var budgetTokens: Int? = null
    var budgetPer: String? = null
    val budgetEl = o["budget"]
    if (budgetEl != null) {
        val bo = budgetEl as? JsonObject ?: return null
        val tokens = bo["tokens"] as? JsonPrimitive ?: return null
        // intOrNull parses string content too, so without this a quoted "100" would be accepted as
        // a token count.
        if (tokens.isString) return null // must be a number
        // Fractional values such as 1.5, and values beyond Int range, make intOrNull null and
        // reject the entry.
        val tv = tokens.intOrNull ?: return null
        if (tv <= 0) return null
        budgetTokens = tv
        val per = bo["per"] as? JsonPrimitive ?: return null
        val perV = per.contentOrNull ?: return null
        if (perV !in setOf("hour", "day", "week", "month")) return null
        budgetPer = perV
    }
    val psig = str(o, "psig")
    if (o["psig"] != null && (psig == null || !SIG.matches(psig))) return null
    // photo: a malformed photo rejects the entry.
    val photoEl = o["photo"]
    val photo = when {
        // A null from parseAgentPhoto returns from parseAgentEntry itself, not just from the when.
        photoEl != null -> parseAgentPhoto(photoEl) ?: return null
        else -> null
    }
    // skills: at most 8 string entries of 1..40 chars each; a malformed list rejects the entry.
    var skills: List<String>? = null
    val skillsEl = o["skills"]
    if (skillsEl != null) {
        val arr = skillsEl as? JsonArray ?: return null
        // Because map is inline, the return null in this lambda leaves parseAgentEntry, so one bad
        // element rejects the entry.
        val parsed = arr.map {
            val s = (it as? JsonPrimitive)?.let { p -> if (p.isString) p.content else null }
                ?: return null
            if (s.length !in 1..40) return null
            s
        }
        // The size is checked only after mapping, so nine valid skills are still rejected here.
        if (parsed.size > 8) return null
        skills = parsed
    }
    // Arguments are positional, so this order must match the AgentEntry constructor; osig, photo
    // and psig come after skills.
    return AgentEntry(
        name, operator, egress, runtime, model, commandsFrom, sig,
        bio, dm, budgetTokens, budgetPer, skills, osig, photo, psig,
    )
}

/**
 * Returns null when appData is empty/absent or structurally invalid.
 */
fun parseGroupInfo(appData: String?): GroupInfo? {
    if (appData.isNullOrBlank()) return null
    val root = try {
        json.parseToJsonElement(appData) as? JsonObject
    } catch (_: Exception) { null } ?: return null
    // The string "1" also passes, because intOrNull reads string content.
    if ((root["v"] as? JsonPrimitive)?.intOrNull != 1) return null
    val agentsEl = root["agents"] as? JsonObject ?: return null
    val policyEl = root["policy"] as? JsonObject ?: return null

    val agents = mutableMapOf<String, AgentEntry>()
    val seenNames = hashSetOf<String>()
    // One bad key or entry fails the whole registry; the bad agent is not skipped.
    for ((id, el) in agentsEl) {
        if (!INBOX.matches(id)) return null
        val entry = parseAgentEntry(el) ?: return null
        // With names lowercased, "Bot" and "bot" under different inbox ids count as duplicates,
        // and add returns false on the second one.
        if (!seenNames.add(entry.name.lowercase())) return null
        agents[id] = entry
    }

    // A missing key yields the default d. A present value that booleanOrNull cannot read gives
    // null, and the callers below turn that null into a return null.
    fun parseBool(k: String, d: Boolean): Boolean? {
        val e = policyEl[k] ?: return d
        return if (e is JsonPrimitive) e.booleanOrNull else null
    }

    val a2a = parseBool("agentsMayAddressAgents", false) ?: return null
    val localOnly = parseBool("localOnlyAgents", false) ?: return null
    val paused = parseBool("paused", false) ?: return null
    val introduce = parseBool("introduceToNewPeople", true) ?: return null
    // Defaults to 3 when absent. A present value must be an integer from 0 to 16, so 17 or -1
    // rejects the whole info.
    val maxHops = when {
        policyEl["maxHops"] != null -> {
            val v = (policyEl["maxHops"] as? JsonPrimitive)?.intOrNull ?: return null
            if (v in 0..16) v else return null
        }
        else -> 3
    }
    // contentOrNull also reads non-string primitives, but only the listed strings pass the
    // membership test.
    val whoAdd = when {
        policyEl["whoMayAddAgents"] != null -> {
            val s = (policyEl["whoMayAddAgents"] as? JsonPrimitive)?.contentOrNull ?: return null
            if (s in ADD) s else return null
        }
        else -> "owner"
    }
    // This is the group-wide fallback that mayCommand uses for agents without their own
    // commandsFrom.
    val commandsFrom = when {
        policyEl["commandsFrom"] != null -> {
            val s = (policyEl["commandsFrom"] as? JsonPrimitive)?.contentOrNull ?: return null
            if (s in CMD) s else return null
        }
        else -> "owner"
    }
    return GroupInfo(
        agents,
        GroupPolicy(a2a, maxHops, localOnly, whoAdd, commandsFrom, paused, introduce),
    )
}

/** Builds the JSON object for one registry entry, omitting absent optional fields. */
fun agentEntryJson(a: AgentEntry): JsonObject =
    buildJsonObject {
        put("name", a.name)
        put("operator", a.operator)
        put("egress", a.egress)
        a.runtime?.let { put("runtime", it) }
        a.model?.let { put("model", it) }
        a.commandsFrom?.let { put("commandsFrom", it) }
        a.sig?.let { put("sig", it) }
        a.osig?.let { put("osig", it) }
        a.bio?.let { put("bio", it) }
        a.dm?.let { put("dm", it) }
        // Budget is written only when both halves are set, mirroring the parser, which requires
        // both.
        if (a.budgetTokens != null && a.budgetPer != null) {
            put("budget", buildJsonObject {
                put("tokens", a.budgetTokens)
                put("per", a.budgetPer)
            })
        }
        a.skills?.let { sk -> put("skills", JsonArray(sk.map { JsonPrimitive(it) })) }
        a.photo?.let { p -> put("photo", buildJsonObject { put("url", p.url); put("sha256", p.sha256) }) }
        a.psig?.let { put("psig", it) }
    }

/**
 * Every policy field is written, defaults included, so a parse-then-serialize round trip makes
 * implicit defaults explicit.
 */
fun serializeGroupInfo(info: GroupInfo): String {
    val o = buildJsonObject {
        val agents = buildJsonObject {
            for ((id, a) in info.agents) put(id, agentEntryJson(a))
        }
        val policy = buildJsonObject {
            put("agentsMayAddressAgents", info.policy.agentsMayAddressAgents)
            put("maxHops", info.policy.maxHops)
            put("localOnlyAgents", info.policy.localOnlyAgents)
            put("whoMayAddAgents", info.policy.whoMayAddAgents)
            put("commandsFrom", info.policy.commandsFrom)
            put("paused", info.policy.paused)
            put("introduceToNewPeople", info.policy.introduceToNewPeople)
        }
        put("v", 1)
        put("agents", agents)
        put("policy", policy)
    }
    return canonical(o)
}

/**
 * Decides what removing [target] from a group on behalf of [by] drops: the inbox ids
 * to remove from the members and the agent ids to clean from the registry.
 */
fun removalPlan(g: RemovalGroup, by: String, target: String): RemovalPlan {
    // Checks run in a fixed order, so the reason returned is the first that applies. Self-removal
    // is refused even for an admin, and a non-admin targeting an owner gets "not-admin", not
    // "owner".
    if (target == by) return RemovalPlan.Refused("self")
    val agents = g.info?.agents ?: emptyMap()
    // A target qualifies as either a member inbox or a registered agent id, so an agent present
    // only in the registry can still be removed.
    if (target !in g.members && target !in agents) return RemovalPlan.Refused("not-member")
    if (by !in g.admins && by !in g.superAdmins) return RemovalPlan.Refused("not-admin")
    if (target in g.superAdmins) return RemovalPlan.Refused("owner")
    // Removing an agent drops only that agent; removing a person also drops every
    // agent they operate, in sorted order.
    val isAgent = target in agents
    // Example: if person P operates agents b and a, removeAgents is [a, b] and inboxes is [P, a,
    // b].
    val opFleet = if (isAgent) emptyList() else agents.filterValues { it.operator == target }.keys.sorted()
    val removeAgents = if (isAgent) listOf(target) else opFleet
    val inboxes = listOf(target) + opFleet
    // Ids absent from members are left out of dropMembers but stay in removeAgents, so registry
    // cleanup still happens.
    val dropMembers = inboxes.filter { it in g.members }
    return RemovalPlan.Remove(dropMembers, removeAgents)
}

/**
 * Whether the sender may command the agent. No registry or an unknown agent ⇒ true;
 * otherwise the agent's commandsFrom, falling back to the group policy, and the
 * agent's operator may always command it.
 */
fun mayCommand(g: GroupInfo?, agentInboxId: String, senderInboxId: String, senderIsAdmin: Boolean): Boolean {
    if (g == null) return true
    val a = g.agents[agentInboxId] ?: return true
    val mode = a.commandsFrom ?: g.policy.commandsFrom
    // Any mode other than "anyone" or "admins", including "owner", limits commands to the
    // operator. Admin status counts only in "admins" mode.
    return when (mode) {
        "anyone" -> true
        "admins" -> senderIsAdmin || senderInboxId == a.operator
        else -> senderInboxId == a.operator
    }
}
