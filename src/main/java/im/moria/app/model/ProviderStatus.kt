/*
 * Pairs a ProviderKind with an ok flag as one immutable value.
 */
package im.moria.app.model

data class ProviderStatus(val kind: ProviderKind, val ok: Boolean)
