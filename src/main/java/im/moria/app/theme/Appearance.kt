/*
 * Reads the stored theme choices once, on first access, and exposes them as Compose state; the
 * choose functions are the only writers, setting state and then persisting it.
 */
package im.moria.app.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import im.moria.app.DeviceSettings

/**
 * The user's appearance choices, held as Compose state.
 *
 * Two independent axes:
 *  - [mode] — the chosen [ThemeMode], [ThemeMode.System] when nothing valid is stored.
 *  - [deviceColors] — whether device colors are switched on.
 *
 * Both are persisted in [DeviceSettings].
 */
object Appearance {

    var mode by mutableStateOf(
        ThemeMode.entries.firstOrNull { it.name == DeviceSettings.get("theme") } ?: ThemeMode.System,
    )
        private set

    /**
     * Any stored value other than exactly "on", including none, reads as off.
     */
    var deviceColors by mutableStateOf(DeviceSettings.get("deviceColors") == "on")
        private set

    fun chooseMode(m: ThemeMode) {
        mode = m
        // Stored as the enum name, which the initializer matches exactly on the next load.
        DeviceSettings.put("theme", m.name)
    }

    fun chooseDeviceColors(on: Boolean) {
        deviceColors = on
        DeviceSettings.put("deviceColors", if (on) "on" else "off")
    }
}
