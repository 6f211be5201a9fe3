/*
 * Bundles the optional attach-source callbacks, and any reports whether at least one is offered.
 * On the desktop the only source is the system file dialog.
 */
package im.moria.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import java.awt.FileDialog
import java.awt.Frame
import java.nio.file.Files

/** The platform attach sources a picker can offer. `null` = not available on the platform. */
class AttachPickers(
    val photo: (() -> Unit)?,
    val camera: (() -> Unit)?,
    val file: (() -> Unit)?,
) {
    /**
     * False only when all three are null.
     */
    val any get() = photo != null || camera != null || file != null
}

/**
 * The desktop's attach sources: no photo library or camera, and a file picker that hands each file
 * within [MAX_FILE_BYTES] to [onPicked].
 */
@Composable
fun rememberAttachPickers(onPicked: (PickedFile) -> Unit): AttachPickers {
    val latest by rememberUpdatedState(onPicked)
    return remember {
        AttachPickers(photo = null, camera = null, file = {
            val dialog = FileDialog(null as Frame?, "Choose a file", FileDialog.LOAD)
            dialog.isVisible = true
            val file = dialog.files.firstOrNull()
            if (file != null && file.isFile && file.length() <= MAX_FILE_BYTES) {
                val mime = Files.probeContentType(file.toPath()) ?: "application/octet-stream"
                latest(PickedFile(file.readBytes(), file.name, mime))
            }
        })
    }
}
