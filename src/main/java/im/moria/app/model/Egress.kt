package im.moria.app.model

/** Where an agent's tokens go. */
enum class Egress { Local, OwnerServer, ThirdParty }
