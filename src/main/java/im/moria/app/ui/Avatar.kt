/*
 * A person's or an agent's round mark: their photo when one is known, else their initials, in the
 * people or agent colours, with a ring in the colour of where the agent sends what it reads.
 */
package im.moria.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.moria.app.model.Egress
import im.moria.app.model.PrincipalKind
import im.moria.app.theme.Q

/**
 * [photo] wins over the photo known for [id]. [ring] draws the egress ring, dashed for an AI
 * company; a [paused] agent is dimmed.
 */
@Composable
fun Avatar(
    name: String,
    kind: PrincipalKind,
    size: Dp = 40.dp,
    ring: Egress? = null,
    paused: Boolean = false,
    photo: ImageBitmap? = null,
    id: String? = null,
    modifier: Modifier = Modifier,
) {
    val colors = Q.colors
    val personPhoto = if (kind == PrincipalKind.Human && id != null) LocalPersonPhotos.current[id] else null
    val decoded = remember(personPhoto) { personPhoto?.let(::decodePhoto) }
    val shown = photo ?: decoded ?: if (kind == PrincipalKind.Agent && id != null) LocalAgentPhotos.current[id] else null
    val ringWidth = if (ring != null) maxOf(2.dp, size / 20) else 0.dp
    Box(
        modifier
            .size(size)
            .alpha(if (paused) 0.45f else 1f)
            .drawBehind {
                if (ring != null) {
                    val w = ringWidth.toPx()
                    val dash = if (ring == Egress.ThirdParty) PathEffect.dashPathEffect(floatArrayOf(w * 2, w * 1.5f)) else null
                    drawCircle(colors.egress(ring), radius = (this.size.minDimension - w) / 2, style = Stroke(w, pathEffect = dash))
                }
            }
            .padding(ringWidth * 1.5f)
            .clip(CircleShape)
            .background(if (kind == PrincipalKind.Agent) colors.agentTint else colors.humanTint),
        contentAlignment = Alignment.Center,
    ) {
        if (shown != null) {
            Image(shown, contentDescription = name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Text(
                initials(name),
                color = if (kind == PrincipalKind.Agent) colors.agent else colors.human,
                fontSize = (size.value * 0.38f).sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}

/** The first letter of the first two words: "Ada Lovelace" → "AL", "@build-bot" → "B". */
private fun initials(name: String): String =
    name.split(' ').mapNotNull { w -> w.firstOrNull { it.isLetterOrDigit() } }.take(2).joinToString("").uppercase()
