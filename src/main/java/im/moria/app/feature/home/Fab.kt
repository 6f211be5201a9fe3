package im.moria.app.feature.home

import androidx.compose.ui.graphics.vector.ImageVector

/** FAB: label, icon, and the action to run. */
internal data class Fab(
    val label: String,
    val icon: ImageVector,
    val onClick: () -> Unit,
)
