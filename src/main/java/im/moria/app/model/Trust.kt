/*
 * Five constants with no properties; name and ordinal come from the enum itself.
 */
package im.moria.app.model

enum class Trust {
    Verified,

    AgentOnly,

    Unsigned,

    Invalid,

    Unchecked,
}
