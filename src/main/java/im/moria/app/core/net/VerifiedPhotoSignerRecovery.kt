/*
 * Delegates to the core's transport to recover which signer made a signature over a subject.
 */
package im.moria.app.core.net

/** Recovers the signer of [subject] from its signature. */
internal class VerifiedPhotoSignerRecovery(
    private val core: NetworkMoriaCore,
) {
    suspend operator fun invoke(subject: String, signature: String): String =
        core.transport.recoverSigner(subject, signature) ?: throw TransportException("no signer")
}
