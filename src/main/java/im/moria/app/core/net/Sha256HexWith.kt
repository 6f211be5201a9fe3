/*
 * Binds a FileBox's sha256Hex as a standalone bytes-to-string function.
 */
package im.moria.app.core.net

import im.moria.app.core.FileBox

internal fun sha256HexWith(fileBox: FileBox): (ByteArray) -> String = fileBox::sha256Hex
