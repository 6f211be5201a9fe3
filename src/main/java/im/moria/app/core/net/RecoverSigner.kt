/*
 * Passes message m and signature sig to the transport, which returns the recovered signer.
 */
package im.moria.app.core.net

suspend fun recoverSigner(owner: NetworkMoriaCore, m: String, sig: String): String =
	owner.transport.recoverSigner(m, sig) ?: throw TransportException("no signer")
