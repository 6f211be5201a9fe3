/*
 * Bundles the optional attach-source callbacks, and any reports whether at least one is offered.
 */
package im.moria.app

/** The platform attach sources a picker can offer. `null` = not available on the platform. */
class AttachPickers(
    val photo: (() -> Unit)?,
    val camera: (() -> Unit)?,
    val file: (() -> Unit)?,
) {
    /**
     * False only when all three are null.
     */
    val any get() = photo != null || camera != null || file != null
}
