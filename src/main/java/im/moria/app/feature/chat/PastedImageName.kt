/*
 * Names an image pasted from the clipboard, which has no file name of its own.
 */
package im.moria.app.feature.chat

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** "Pasted image 2024-03-14 15.30.12.png": the local time, and the extension from [mime]. */
fun pastedImageName(mime: String): String {
    val ext = when (val sub = mime.substringAfter('/').substringBefore('+').lowercase()) {
        "jpeg" -> "jpg"
        "" -> "png"
        else -> sub
    }
    return "Pasted image ${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH.mm.ss"))}.$ext"
}
