package im.moria.app.feature.chat

import androidx.compose.ui.graphics.vector.ImageVector

/** One message action, by name, with its icon and what tapping it does. */
class MessageAction(val label: String, val icon: ImageVector, val onClick: () -> Unit)
