/*
 * One row of a grouped list: leading content or an icon, the title with an optional subtitle under
 * it, optional trailing content, a chevron when the row opens something, and a divider below.
 */
package im.moria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import im.moria.app.theme.Q

/**
 * The row is clickable when [onClick] is set, and shows a chevron then unless [chevron] is false.
 * [leadingIcon] and [hasDivider] are other names for [icon] and [divider]. [tint] colours the
 * title and icon unless [titleColor] or [iconTint] say otherwise; [destructive] colours them as an
 * error. [padContent] false drops the vertical padding, for a row whose trailing control sets its
 * height.
 */
@Composable
fun GroupRow(
    title: String,
    subtitle: String? = null,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = icon,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    chevron: Boolean = true,
    divider: Boolean = true,
    hasDivider: Boolean = divider,
    selected: Boolean = false,
    destructive: Boolean = false,
    padContent: Boolean = true,
    tint: Color = Color.Unspecified,
    titleColor: Color = tint,
    subtitleTint: Color = Color.Unspecified,
    iconTint: Color = tint,
    trailingColor: Color = Color.Unspecified,
    onClick: (() -> Unit)? = null,
) {
    val error = MaterialTheme.colorScheme.error
    val ink = LocalContentColor.current
    Row(
        modifier
            .fillMaxWidth()
            .then(if (selected) Modifier.background(MaterialTheme.colorScheme.primaryContainer) else Modifier)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = if (padContent) 12.dp else 0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leading != null) {
            leading()
            Spacer(Modifier.width(12.dp))
        } else if (leadingIcon != null) {
            Icon(
                leadingIcon,
                contentDescription = null,
                Modifier.size(22.dp),
                tint = if (destructive) error else iconTint.takeOrElse { Q.colors.inkSoft },
            )
            Spacer(Modifier.width(16.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = if (destructive) error else titleColor.takeOrElse { ink },
                style = MaterialTheme.typography.bodyLarge,
            )
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = subtitleTint.takeOrElse { Q.colors.inkSoft },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        if (trailing != null) {
            Spacer(Modifier.width(12.dp))
            trailing()
        }
        if (onClick != null && chevron) {
            Icon(
                Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
                Modifier.padding(start = 8.dp).size(20.dp),
                tint = trailingColor.takeOrElse { Q.colors.inkSoft },
            )
        }
    }
    if (hasDivider) HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = Q.colors.line)
}
