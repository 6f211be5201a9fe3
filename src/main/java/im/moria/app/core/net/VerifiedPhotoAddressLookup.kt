/*
 * Forwards a handle to the network core and returns the addresses it lists.
 */
package im.moria.app.core.net

/** Looks up the addresses known for one handle. */
internal class VerifiedPhotoAddressLookup(
    private val core: NetworkMoriaCore,
) {
    suspend operator fun invoke(handle: String): List<String> =
        core.addressesOf(handle)
}
