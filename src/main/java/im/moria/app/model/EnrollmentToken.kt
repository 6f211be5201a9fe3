/*
 * Immutable token data with its instruction and lifetime in minutes; manual defaults to empty.
 */
package im.moria.app.model

data class EnrollmentToken(
    val token: String,
    val instruction: String,
    val expiresInMinutes: Int,
    /** Manual fallback value; empty when absent. */
    val manual: String = "",
)
