/*
 * The user-facing texts that the app shell looks up by key.
 */
package im.moria.app

object Strings {
    enum class Key { REPORT_BUG, NOT_NOW, CRASH_PROMPT_TEXT }

    fun get(key: Key): String = when (key) {
        Key.REPORT_BUG -> "Report a problem"
        Key.NOT_NOW -> "Not now"
        Key.CRASH_PROMPT_TEXT ->
            "Moria closed unexpectedly last time. Would you like to send us a report? You'll see everything that's sent."
    }
}
