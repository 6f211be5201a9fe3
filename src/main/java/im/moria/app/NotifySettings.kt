/*
 * Stores each conversation's notification mode in DeviceSettings under the key
 * notify.<conversationId>, falling back to "all".
 */
package im.moria.app

/** Per-conversation notification mode, "all" by default. */
object NotifySettings {
    fun get(conversationId: String): String = DeviceSettings.get("notify.$conversationId") ?: "all"
    fun put(conversationId: String, mode: String) = DeviceSettings.put("notify.$conversationId", mode)
}
