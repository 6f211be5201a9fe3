/*
 * Holds the messages shown when a control request to the agent's computer fails or meets an older
 * host. It also compares dotted version strings so a caller can check a host's version against a
 * minimum.
 */
package im.moria.app.core.net

/**
 * Shown when the agent's computer doesn't answer a control request.
 */
const val HOST_DIDNT_ANSWER = "Your computer didn't answer. Make sure it's on and Moria is running there."

/**
 * Shown when the agent's computer runs a moria too old to change its photo from the phone.
 */
const val OLDER_HOST_PHOTO = "Its computer runs an older moria. Update it there to change its photo from your phone."

/**
 * Does a dotted [version] reach [min]? A leading "v" and anything after "-" are ignored.
 * A [version] that is null or has a non-numeric part never reaches it.
 */
fun versionAtLeast(version: String?, min: String): Boolean {
    // One non-numeric part makes the whole check false, so "1.x" never reaches any minimum.
    val have = version?.versionParts()?.takeIf { p -> p.all { it != null } }
        ?.filterNotNull() ?: return false
    val want = min.versionParts().map { it ?: 0 } // a non-numeric part of `min` counts as 0
    for (i in 0 until maxOf(have.size, want.size)) {
        // Missing trailing parts count as 0, so "1.2" reaches "1.2.0". Parts compare as numbers,
        // so "1.10" beats "1.9".
        val d = have.getOrElse(i) { 0 } - want.getOrElse(i) { 0 }
        // The first differing part decides. For example, "v2.1.0-beta" against "2.1" compares
        // [2,1,0] with [2,1], finds no difference and reaches it.
        if (d != 0) return d > 0
    }
    return true // equal to the minimum counts as reaching it
}

/** Split a version into numeric parts; the post-"-" suffix goes, and a non-numeric part is null. */
private fun String.versionParts(): List<Int?> =
    trim().removePrefix("v").substringBefore('-').split('.').map(String::toIntOrNull)
