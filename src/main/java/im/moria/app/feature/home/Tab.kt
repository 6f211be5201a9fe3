/*
 * Defines the fixed set of home tabs, each carrying its text plus an unselected and a selected
 * icon. The home screen's tab body switches on these values to pick a feature screen.
 */
package im.moria.app.feature.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Group as FilledGroup
import androidx.compose.material.icons.filled.SmartToy as FilledSmartToy
import androidx.compose.material.icons.filled.TaskAlt as FilledTaskAlt
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.ui.graphics.vector.ImageVector

/** The four home tabs, each with a label, an icon and a selected icon. */
internal enum class Tab(val label: String, val icon: ImageVector, val selectedIcon: ImageVector) {
    /**
     * Chats uses differently named outline and filled icons, while the other tabs share one icon
     * name across both sets.
     */
    Chats("Chats", Icons.Outlined.ChatBubbleOutline, Icons.Filled.ChatBubble),
    /**
     * Filled icons come in under Filled-prefixed aliases so they don't clash with the outlined
     * icons of the same name.
     */
    Tasks("Tasks", Icons.Outlined.TaskAlt, Icons.Filled.FilledTaskAlt),
    Agents("Agents", Icons.Outlined.SmartToy, Icons.Filled.FilledSmartToy),
    People("People", Icons.Outlined.Group, Icons.Filled.FilledGroup),
}
