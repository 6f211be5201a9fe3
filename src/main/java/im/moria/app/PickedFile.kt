package im.moria.app

/** A file the user picked for upload: its bytes, filename, and MIME type. */
class PickedFile(val bytes: ByteArray, val name: String, val mime: String)
