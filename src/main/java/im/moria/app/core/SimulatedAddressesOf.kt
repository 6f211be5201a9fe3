package im.moria.app.core

/**
 * Returns a one-element list holding the given id, unchanged.
 */
internal suspend fun FakeMoriaCore.simulatedAddressesOf(id: String): List<String> {
    return listOf(id)
}
