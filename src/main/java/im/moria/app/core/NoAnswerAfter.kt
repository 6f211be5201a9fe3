package im.moria.app.core

/** Reports that the call [callId] went unanswered. */
internal suspend fun CallController.noAnswerAfter(callId: String) { noAnswer(callId) }
