/*
 * Text to copy, such as recovery words: shown in a monospace block with a button that puts it on
 * the clipboard.
 */
package im.moria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import im.moria.app.theme.Q

/**
 * The label parameter changes only the button text. The copied value is always the full text.
 */
@Composable
fun CopyBlock(text: String, modifier: Modifier = Modifier, label: String = "Copy") {
    // This keeps the deprecation warning for LocalClipboardManager from appearing at this use.
    @Suppress("DEPRECATION")
    val clipboard = LocalClipboardManager.current
    Column(
        modifier.fillMaxWidth().background(Q.colors.code, RoundedCornerShape(12.dp)).padding(12.dp),
    ) {
        // The selection container lets the reader select part of the text by hand, as well as
        // copying all of it.
        SelectionContainer { Text(text, color = Q.colors.ink, style = Q.mono.code) }
        // The whole text is copied as a plain AnnotatedString, whatever is selected.
        TextButton(onClick = { clipboard.setText(AnnotatedString(text)) }, Modifier.align(Alignment.End)) {
            Text(label)
        }
    }
}
