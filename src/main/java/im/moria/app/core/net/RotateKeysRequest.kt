/*
 * Asks the directory to move the account to newKey, and throws when the directory answers null.
 */
package im.moria.app.core.net

suspend fun rotateKeysRequest(
	dir: DirectoryApi, newKey: String, owner: NetworkMoriaCore, next: NetworkMoriaCore.Pending,
): DirectoryApi.Rotated =
	dir.rotateAccount(newKey) { msg -> rotateKeysSign(owner, next, msg) } ?: error("the directory refused")
