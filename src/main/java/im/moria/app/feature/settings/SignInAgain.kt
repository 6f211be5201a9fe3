/*
 * Signs back in from typed recovery words, with a busy flag around the core call and one of two
 * error messages chosen afterwards.
 */
package im.moria.app.feature.settings

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.core.Recovery
import im.moria.app.core.plainError

/** Sign in again with the entered recovery words. False ⇒ the words didn't
 *  open the account; a failure surfaces the core's message. */
internal suspend fun signInAgain(
    signingIn: MutableState<Boolean>,
    core: MoriaCore,
    words: MutableState<String>,
    signInError: MutableState<String?>,
) {
    signingIn.value = true
    val ok = runCatching {
        core.signInAgain(Recovery.parse(words.value))
    }.getOrElse {
        signInError.value = "Couldn't sign in. ${plainError(it)}"
        false
    }
    signingIn.value = false
    // The null check keeps the exception's message: a thrown failure has already written
    // signInError and yielded false, so only a plain false from the core gets the wrong-words
    // text.
    if (!ok && signInError.value == null) {
        signInError.value = "These words don't open this account. Check the words and their order."
    }
}
