package im.moria.app.core

/**
 * A device-link address, `https://app.example/l/<id>#<secret>`: the link room's [id] and the
 * confirmation [secret] of a [LinkOffer]. The secret sits after the hash, so it never reaches a server.
 */
data class DeviceLink(val id: String, val secret: String) {
    val url: String get() = "https://app.example/l/$id#$secret"

    companion object {
        private val FORM = Regex("""^https://(www\.)?app\.example/l/([^/#?]+)#(.+)$""")

        /** The link in [url], or null when it is not a device link. */
        fun parse(url: String): DeviceLink? =
            FORM.matchEntire(url.trim())?.let { DeviceLink(it.groupValues[2], it.groupValues[3]) }
    }
}
