/*
 * Suspending top-level entry that returns the addresses the owner resolves for a name.
 */
package im.moria.app.core.net

suspend fun lookupAddresses(owner: NetworkMoriaCore, name: String): List<String> = owner.addressesOf(name)
