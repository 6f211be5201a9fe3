/*
 * Validates and extracts https links. isLinkUrl checks the character set and then matches only the
 * host[:port] part against AUTHORITY_RE. validateLinks and parseLinks apply that check to a JSON
 * body.links array. linksIn and linkRanges scan free text for candidate runs, trim trailing
 * punctuation and keep the valid ones. cardLinks merges a card's own links with those found in
 * texts, linksAsText writes links back into text, and every list is capped at MAX_LINKS and
 * deduplicated by exact url string.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Integration-link decoding for body.links and link detection in text.
 * No Android deps.
 */


/** Ceilings for links, labels and urls. */
const val MAX_LINKS = 8
const val MAX_LINK_LABEL = 60
const val MAX_URL = 2048

/**
 * Each host label is 1..63 characters, alphanumeric at both ends, with hyphens allowed only
 * inside.
 */
private const val HOST_LABEL = "[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?"
private val AUTHORITY_RE = Regex("^($HOST_LABEL(?:\\.$HOST_LABEL)+)(?::([0-9]{1,5}))?$")
private const val BAD_CHARS = "<>\"`\\{}|^"
// Candidate = maximal printable run; the text after the host is never
// validated as a URL — only the authority is.
private val CANDIDATE_RE = Regex("https://[\\x21\\x23-\\x3b\\x3d\\x3f-\\x5f\\x61-\\x7e]+")
private const val TRAIL = ".,;:!?'*_"

private fun authority(url: String): String {
    val rest = url.substring(8)
    val end = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }
    return if (end < 0) rest else rest.substring(0, end)
}

/** Well-formed entry URL: ASCII https://host[:port][/path...]. */
fun isLinkUrl(url: String?): Boolean {
    if (url == null || !url.startsWith("https://") || url.length > MAX_URL) return false
    // Rejects spaces, controls, non-ASCII characters and anything in BAD_CHARS.
    if (url.any { c -> c.code !in 0x21..0x7E || c in BAD_CHARS }) return false
    return AUTHORITY_RE.matches(authority(url))
}

/** Lowercased host[:port] of a well-formed entry URL, null if invalid. */
fun linkHost(url: String): String? {
    if (!isLinkUrl(url)) return null
    // The !! holds because isLinkUrl has just matched this same authority.
    val m = AUTHORITY_RE.matchEntire(authority(url))!!
    val port = m.groupValues[2]
    return m.groupValues[1].lowercase() + (if (port.isEmpty()) "" else ":$port")
}

private fun isLabel(s: String?): Boolean =
    s != null && s.length in 1..MAX_LINK_LABEL && s.none { it.code < 0x20 || it.code == 0x7F }

/**
 * Receiver validation of body.links members: 1..8 entries, each a JSON object
 * with a well-formed https url (isLinkUrl) and — when present — a string label
 * of 1..60 chars with no control characters; urls unique within the array.
 * Returns human-readable error strings — empty = valid. Never throws.
 */
fun validateLinks(el: JsonElement?): List<String> {
    val arr = el as? JsonArray
    // A non-array, an empty array or an over-long array returns a single error without checking
    // entries.
    if (arr == null || arr.size < 1 || arr.size > MAX_LINKS) return listOf("links must be 1..$MAX_LINKS entries")
    val errs = ArrayList<String>()
    val urls = LinkedHashSet<String>()
    for (l in arr) {
        val o = l as? JsonObject
        if (o == null) { errs += "a link must be an object"; continue }
        // A url that is a number, a boolean or JSON null becomes null and fails isLinkUrl.
        val url = (o["url"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        if (!isLinkUrl(url)) errs += "link url must be https with a host"
        else if (!urls.add(url!!)) errs += "link urls must be unique"
        val label = o["label"]
        // A missing label is allowed, but a present label that is not a string is an error.
        if (label != null && !isLabel((label as? JsonPrimitive)?.takeIf { it.isString }?.content)) {
            errs += "link label must be 1..$MAX_LINK_LABEL chars on one line"
        }
    }
    return errs
}

/** The well-formed links of body.links, or null if invalid. */
fun parseLinks(el: JsonElement?): List<Link>? {
    // Validating first means the unchecked casts below cannot fail.
    if (el == null || validateLinks(el).isNotEmpty()) return null
    return (el as JsonArray).map { l ->
        val o = l as JsonObject
        Link(
            url = (o["url"] as JsonPrimitive).content,
            label = (o["label"] as? JsonPrimitive)?.content,
        )
    }
}

private fun trimTail(s: String): String {
    var c = s
    while (c.isNotEmpty()) {
        val last = c.last()
        when {
            last in TRAIL -> {}
            last == ')' && c.count { it == ')' } > c.count { it == '(' } -> {} // unmatched only
            last == ']' && c.count { it == ']' } > c.count { it == '[' } -> {}
            else -> return c
        }
        c = c.dropLast(1)
    }
    return c
}

private fun labelBefore(text: String, start: Int): String? {
    // Takes the same line up to the URL; with no earlier newline, lastIndexOf gives -1, so the
    // start is 0.
    val before = text.substring(text.lastIndexOf('\n', start - 1) + 1, start)
    // Markdown link  [label](url) — bracket LAST so label text may contain ']'.
    if (before.endsWith("](")) {
        // Searching from before.length-3 finds the '[' before "](" and lets the label contain ']',
        // so "[a]b](" yields "a]b".
        val open = before.lastIndexOf('[', before.length - 3)
        if (open >= 0) before.substring(open + 1, before.length - 2).trim().let { if (isLabel(it)) return it }
    }
    // "<label>:" immediately before the URL, after an optional list bullet.
    var t = before.trim()
    if (!t.endsWith(":")) return null
    t = t.dropLast(1).trim()
    for (p in listOf("- ", "* ", "\u2022 ")) {
        if (t.startsWith(p)) { t = t.substring(p.length).trim(); break }
    }
    // Rejects a label that contains an earlier URL on the same line.
    return if (isLabel(t) && !t.contains("https://")) t else null
}

/** Link entries found in an untrusted body.text. */
fun linksIn(text: String?): List<Link> {
    if (text.isNullOrEmpty()) return emptyList()
    val out = ArrayList<Link>()
    for (m in CANDIDATE_RE.findAll(text)) {
        // Stops after eight distinct links, since skipped duplicates are never added.
        if (out.size >= MAX_LINKS) break
        val url = trimTail(m.value)
        if (!isLinkUrl(url)) continue
        // The first occurrence of a url wins, together with its label.
        if (out.none { it.url == url }) out += Link(url, labelBefore(text, m.range.first))
    }
    return out
}

/**
 * Link-shaped URL ranges in display text as (range, trimmed url) — the same
 * candidate scan + trailing-punctuation trim linksIn runs.
 */
fun linkRanges(text: String): List<Pair<IntRange, String>> =
    CANDIDATE_RE.findAll(text).mapNotNull { m ->
        val url = trimTail(m.value)
        // Trimming only removes characters from the tail, so the range keeps the match start and
        // spans just the trimmed url.
        if (isLinkUrl(url)) m.range.first until m.range.first + url.length to url else null
    }.toList()

/** The card's links — own links first, then links found in the texts, capped and unique by url. */
fun cardLinks(own: List<Link>?, vararg texts: String): List<Link> {
    val out = ArrayList<Link>()
    fun add(l: Link) {
        // Own links are checked against isLinkUrl again and are added first, so they take the
        // slots when the cap is reached.
        if (out.size < MAX_LINKS && isLinkUrl(l.url) && out.none { it.url == l.url }) out += l
    }
    own?.forEach(::add)
    for (t in texts) for (l in linksIn(t)) add(l)
    return out
}

/** The text with the links it doesn't already contain appended, one per line. */
fun linksAsText(text: String?, links: List<Link>): String {
    val missing = links.filterNot { (text ?: "").contains(it.url) }
    if (missing.isEmpty()) return text ?: ""
    val lines = missing.joinToString("\n") { l -> l.label?.let { "$it: ${l.url}" } ?: l.url }
    // A blank line separates the original text from the appended links.
    return if (text.isNullOrEmpty()) lines else "$text\n\n$lines"
}
