package im.moria.app.core

/**
 * Returns a one-element list holding the given prefix, unchanged.
 */
internal suspend fun FakeMoriaCore.listOfIdSimulated(prefix: String): List<String> {
    return listOf(prefix)
}
