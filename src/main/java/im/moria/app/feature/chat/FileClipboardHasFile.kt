package im.moria.app.feature.chat

import im.moria.app.FileClipboard

/** Whether the clipboard holds a file. */
class FileClipboardHasFile(private val receiver: FileClipboard) : () -> Boolean by receiver::hasFile
