/*
 * Builds a photo-only set of pickers from the full attach pickers and shows the attach panel with
 * it while a local open flag is set. The returned action either raises that flag or, when neither
 * photo nor camera is wired, is the file picker itself.
 */
package im.moria.app.feature.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import im.moria.app.AttachPickers
import im.moria.app.PickedFile
import im.moria.app.rememberAttachPickers

/** A photo / file chooser. When a photo or camera picker is wired, opening shows the
 *  attach panel with just those; otherwise the open action is the file picker itself.
 *  What this returns is the open action. */
@Composable
fun rememberPhotoChooser(onPicked: (PickedFile) -> Unit): (() -> Unit)? {
    val all = rememberAttachPickers(onPicked)
    var open by remember { mutableStateOf(false) }
    // Passing file as null keeps the panel to photo and camera only, even when a file picker
    // exists.
    val photos = AttachPickers(photo = all.photo, camera = all.camera, file = null)
    // The panel is composed only while open is true; its dismiss clears the flag and removes it.
    if (open) {
        AttachPanel(
            pickers = photos,
            uploading = false,
            onUploaded = {},
            onPicked = onPicked,
            onDismiss = { open = false },
        )
    }

    return when {
        // This falls back to all.file, which can itself be null, so callers may get no action at
        // all.
        photos.photo == null && photos.camera == null -> all.file
        else -> ({ open = true })
    }
}
