/*
 * Signs the directory's message with the pending key through the transport callback.
 */
package im.moria.app.core.net

suspend fun rotateKeysSign(owner: NetworkMoriaCore, next: NetworkMoriaCore.Pending, msg: String): String =
	await { owner.transport.signWithKey(next.key, msg, it) }
