package im.moria.app.core

import im.moria.app.model.FileKind

/** A file to send. */
class OutgoingFile(
    val bytes: ByteArray,
    val name: String,
    val mime: String,
    val kind: FileKind,
    val durationMs: Long? = null,
    /** An optional transcript of the file. */
    val transcript: String? = null,
    /** An optional caption. */
    val caption: String? = null,
    /** Dimensions when they are known. */
    val width: Int? = null,
    val height: Int? = null,
    /** An optional thumbnail. */
    val thumbnail: String? = null,
    /** Which message this is a reply to. */
    val inReplyTo: String? = null,
    /** Which message this is a thread reply under. */
    val thread: String? = null,
)
