/*
 * Holds a group's members, admins, super-admins and optional GroupInfo.
 */
package im.moria.app.protocol

data class RemovalGroup(
    val members: List<String>,
    val admins: List<String>,
    val superAdmins: List<String>,
    val info: GroupInfo?,
)
