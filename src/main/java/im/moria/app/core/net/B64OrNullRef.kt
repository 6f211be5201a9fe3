/*
 * A single shared function object that forwards to b64OrNull unchanged.
 */
package im.moria.app.core.net

internal object B64OrNullRef : (String) -> ByteArray? {
	override fun invoke(p0: String): ByteArray? = b64OrNull(p0)
}
