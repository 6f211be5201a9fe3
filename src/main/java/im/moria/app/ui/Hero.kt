/*
 * The centred identity block at the top of a profile or chat page: a large avatar or icon, the
 * title, the subtitle lines, then the body.
 */
package im.moria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** [icon] is another name for [avatar]. */
@Composable
fun Hero(
    title: @Composable () -> Unit,
    subtitle: @Composable ColumnScope.() -> Unit = {},
    modifier: Modifier = Modifier,
    avatar: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = avatar,
    body: @Composable ColumnScope.() -> Unit = {},
) {
    Column(
        modifier.fillMaxWidth().padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (icon != null) {
            icon()
            Spacer(Modifier.height(8.dp))
        }
        title()
        subtitle()
        body()
    }
}
