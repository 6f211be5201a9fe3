/*
 * Maps a host to its three service base URLs, choosing direct dev ports or HTTPS subdomains only
 * by the host's shape.
 */
package im.moria.app.core.net

/**
 * Service endpoints for a host. A dev host - `localhost`, `*.local`, a port or a bare IP -
 * gets the ports the local stack binds directly; anything else follows the subdomain convention.
 */
data class Endpoints(
  val api: String,
  val history: String,
  val directory: String
) {
  companion object {
    val PUBLIC = forHost("chat.example")
    fun forHost(host: String): Endpoints {
      // Trimming and dropping a trailing slash make "chat.example/" equal PUBLIC under data-class
      // equality.
      val h = host.trim().removeSuffix("/")
      return if (isDevHost(h)) Endpoints("http://$h:5556", "http://$h:5558", "http://$h:5559")
      else Endpoints("https://net.$h", "https://history.$h", "https://api.$h")
    }

    /** localhost / .local / a port-bearing authority / a dotted IP - anything but a dotted hostname. */
    private fun isDevHost(h: String): Boolean =
      h == "localhost" || h.endsWith(".local") || ':' in h ||
        h.all { it.isDigit() || it == '.' } // bare IPv4: 192.168.1.5
  }
}
