/*
 * The app's version and details, and the licences of the third-party parts it ships with.
 */
package im.moria.app.feature.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.Feedback
import im.moria.app.nav.LocalNav
import im.moria.app.theme.Q
import im.moria.app.ui.GroupRow
import im.moria.app.ui.Hero
import im.moria.app.ui.ListGroup
import im.moria.app.ui.QTopBar
import im.moria.app.usageVersion

/**
 * A static screen. A top bar pops the navigation stack, and a scrolling column shows the name, the
 * usageVersion text, selectable details from Feedback.appDetails and one row per entry in notices.
 * The notices list is fixed and read only by AboutScreen, and its order is the order of the rows.
 * A third-party part added to the app needs its own Notice here to be listed.
 */
private val notices = listOf(
    Notice("Kotlin standard library", "Apache License 2.0", "JetBrains s.r.o. and Kotlin Programming Language contributors"),
    Notice("Compose Multiplatform", "Apache License 2.0", "JetBrains s.r.o. and The Android Open Source Project"),
    Notice("Skiko", "Apache License 2.0", "JetBrains s.r.o."),
    Notice("kotlinx.coroutines", "Apache License 2.0", "JetBrains s.r.o. and contributors"),
    Notice("kotlinx.serialization", "Apache License 2.0", "JetBrains s.r.o. and contributors"),
    Notice("Material Design icons", "Apache License 2.0", "Google LLC"),
    Notice("DejaVu fonts", "Bitstream Vera Fonts Copyright licence", "Bitstream, Inc. and the DejaVu authors"),
)

@Composable
fun AboutScreen() {
    val nav = LocalNav.current
    Column(Modifier.fillMaxSize()) {
        QTopBar(title = "About", onBack = { nav.pop() })
        // verticalScroll comes before both paddings in the chain, so the padding sits inside the
        // scrolling area and the 40dp at the bottom scrolls with the content.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 40.dp)) {
            Hero(
                title = { Text("Moria", style = MaterialTheme.typography.headlineSmall) },
                subtitle = {
                    Text("Version $usageVersion", color = Q.colors.inkSoft)
                    SelectionContainer { Text(Feedback.appDetails(), color = Q.colors.inkSoft, style = MaterialTheme.typography.bodySmall) }
                },
            )
            ListGroup(header = "Open-source licences") {
                // Rows have no chevron and no click action, and the last one draws no divider.
                notices.forEachIndexed { i, n ->
                    GroupRow(n.name, "${n.license} · ${n.holder}", chevron = false, divider = i < notices.lastIndex)
                }
            }
        }
    }
}
