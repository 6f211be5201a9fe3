/*
 * Lets callers pass a plain ByteArray-to-String hash function that always hashes through one
 * FileBox.
 */
package im.moria.app.core.net

import im.moria.app.core.FileBox

/** Function reference to [FileBox.sha256Hex] on a given box. */
internal class Sha256Hasher(private val box: FileBox) : (ByteArray) -> String {
	override fun invoke(bytes: ByteArray): String = box.sha256Hex(bytes)
}
