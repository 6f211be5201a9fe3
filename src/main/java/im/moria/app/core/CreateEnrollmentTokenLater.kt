/*
 * After a five-second pause, this builds an enrollment request from the entered details and the
 * app's defaults. It then adds the request to the shared state's list of enrollments.
 */
package im.moria.app.core

import im.moria.app.model.AiApp
import im.moria.app.model.EnrollDetails
import im.moria.app.model.EnrollmentRequest
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun FakeMoriaCore.createEnrollmentTokenLater(details: EnrollDetails, app: AiApp) {
    delay(5000)
    // A blank name or model falls back to the app's default. For example, a name of "  " trims to
    // empty and becomes app.label.
    val request = EnrollmentRequest(
        FakeMoriaCore.id("e"),
        details.name.trim().ifEmpty { app.label },
        app,
        details.model.trim().ifEmpty { app.defaultModel },
        app.defaultEgress,
        app.vendor,
        "mb-laptop (macOS)",
        listOf("Read code", "Create branches", "Run tests", "Search the web"),
        listOf("Push branches"),
        FakeMoriaCore.emoji4(),
    )
    // update reapplies the copy if the state changed concurrently, so another enrollment added in
    // the meantime is not lost.
    _state.update { it.copy(enrollments = it.enrollments + request) }
}
