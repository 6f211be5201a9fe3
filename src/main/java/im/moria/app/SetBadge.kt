/*
 * Updates the app badge and swallows any failure from setAppBadge.
 */
package im.moria.app

import java.awt.Taskbar

internal suspend fun updateBadge(badge: Int) {
    runCatching { setAppBadge(badge) }
}

/** Shows [count] on the app's dock or taskbar icon where the OS has a badge; 0 clears it. */
fun setAppBadge(count: Int) {
    if (!Taskbar.isTaskbarSupported()) return
    val taskbar = Taskbar.getTaskbar()
    if (taskbar.isSupported(Taskbar.Feature.ICON_BADGE_NUMBER)) {
        taskbar.setIconBadge(if (count > 0) count.toString() else null)
    }
}
