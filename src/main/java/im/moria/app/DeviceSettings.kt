/*
 * Keeps small string settings in the per-user java.util.prefs node im.moria.app.ui; get returns
 * null for an unset key.
 */
package im.moria.app

import java.util.prefs.Preferences

/**
 * Small on-device UI preferences, persisted via java.util.prefs under the user node.
 */
internal object DeviceSettings {
    private val node = Preferences.userRoot().node("im.moria.app.ui")
    fun get(key: String): String? = node.get(key, null)
    fun put(key: String, value: String) = node.put(key, value)
    fun flush() = node.flush()
}

/** Writes the device settings to disk now, as a crash can't wait for the JVM to do it. */
fun flushDeviceSettings() = DeviceSettings.flush()
