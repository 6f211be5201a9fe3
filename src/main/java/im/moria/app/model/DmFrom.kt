/*
 * Pairs each DM permission level with a display label and a wire value, and looks levels up by
 * wire value.
 */
package im.moria.app.model

/** Who you let DM your agents; [wire] is the value used on the wire. */
enum class DmFrom(val label: String, val wire: String) {
    Owner("Only me", "owner"),
    Groups("People in my groups", "groups"),
    Anyone("Anyone", "anyone");

    companion object {
        /**
         * Returns null when v is null or matches no wire value exactly.
         */
        fun of(v: String?): DmFrom? = entries.firstOrNull { it.wire == v }
    }
}
