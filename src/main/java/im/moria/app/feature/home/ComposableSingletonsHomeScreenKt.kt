/*
 * Holds shared composable lambdas for the home screen: two Menu icons, a Settings icon and the
 * body for the selected tab. Each field is built once by composableLambdaInstance with its own
 * fixed integer key when the object initializes. The tab body runs inside an AnimatedContentScope,
 * takes a Tab and shows the matching feature screen.
 */
package im.moria.app.feature.home

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

import im.moria.app.feature.agents.AgentsTab
import im.moria.app.feature.chat.ChatsTab
import im.moria.app.feature.people.PeopleTab
import im.moria.app.feature.tasks.TasksTab

internal object `ComposableSingletons$HomeScreenKt` {
    /**
     * Menu icon; the string is the icon's accessibility content description.
     */
    internal val `lambda$-842679431`: @Composable () -> Unit = composableLambdaInstance(-842679431, false) @Composable {
        Icon(Icons.Outlined.Menu, "Menu")
    } as @Composable () -> Unit

    // Content shown for the currently selected tab.
    internal val `lambda$1147800840`: @Composable AnimatedContentScope.(Tab) -> Unit = composableLambdaInstance(
        1147800840,
        false,
        @Composable fun AnimatedContentScope.(tab: Tab) {
            // Each of the four Tab values maps to one feature screen, and there is no else branch.
            when (tab) {
                Tab.Chats -> ChatsTab()
                Tab.Tasks -> TasksTab()
                Tab.Agents -> AgentsTab()
                Tab.People -> PeopleTab()
            }
        },
    ) as @Composable AnimatedContentScope.(Tab) -> Unit

    /**
     * Same content as the first Menu lambda, but it is a separate instance with its own key.
     */
    internal val `lambda$963329696`: @Composable () -> Unit = composableLambdaInstance(963329696, false) @Composable {
        Icon(Icons.Outlined.Menu, "Menu")
    } as @Composable () -> Unit

    /**
     * Settings icon, labelled for accessibility like the Menu icons.
     */
    internal val `lambda$-88793372`: @Composable () -> Unit = composableLambdaInstance(-88793372, false) @Composable {
        Icon(Icons.Outlined.Settings, "Settings")
    } as @Composable () -> Unit
}
