package im.moria.app.core

/**
 * Returns immediately without doing anything, so no file is sent.
 */
internal suspend fun FakeMoriaCore.sendFileNoop() {
}
