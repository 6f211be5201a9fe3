package im.moria.app

/** The OS clipboard's file, if it holds one. */
interface FileClipboard {
    /** Just asks what's there. */
    fun hasFile(): Boolean

    /** Pull the clipboard's file. May read the disk, so call off the main thread. */
    fun read(): PickedFile?
}
