/*
 * Holds enrollment name, model and bio, each empty by default.
 */
package im.moria.app.model

data class EnrollDetails(
    val name: String = "",
    val model: String = "",
    val bio: String = "",
) {
    companion object {
        /**
         * Matches 1 to 32 lowercase letters, digits, underscores or hyphens.
         */
        val NAME = Regex("^[a-z0-9_-]{1,32}$")
        const val BIO_MAX = 280
    }
}
