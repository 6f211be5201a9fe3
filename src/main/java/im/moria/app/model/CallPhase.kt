/*
 * Four call stages, declared in order from Ringing to Ended.
 */
package im.moria.app.model

enum class CallPhase { Ringing, Connecting, Connected, Ended }
