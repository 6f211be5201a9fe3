package im.moria.app.core

/**
 * Returns immediately without doing anything, so no file is sent.
 */
private suspend fun FakeMoriaCore.sendFileNoop() {
}
