/*
 * Distinguishes the two kinds of principal: a human or an agent.
 */
package im.moria.app.model

enum class PrincipalKind { Human, Agent }
