/*
 * The desktop side of App's shell: back handling and the link opener.
 */
package im.moria.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.UriHandler
import im.moria.app.nav.AppRequests
import java.awt.Desktop
import java.net.URI

/**
 * A desktop window has no system back gesture or button: every screen's top bar offers its own back
 * arrow, so there is nothing to hook here.
 */
@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) = Unit

/** Opens invite and device links inside the app through [AppRequests.openLink]; any other link in the browser. */
@Composable
fun rememberLinkOpener(): UriHandler = remember {
    object : UriHandler {
        override fun openUri(uri: String) {
            if (AppRequests.openLink(uri)) return
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI(uri))
            }
        }
    }
}
