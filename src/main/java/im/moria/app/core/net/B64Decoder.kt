/*
 * A single shared function object that forwards to b64OrNull unchanged.
 */
package im.moria.app.core.net

internal object B64Decoder : (String) -> ByteArray? {
	override fun invoke(s: String): ByteArray? = b64OrNull(s)
}
