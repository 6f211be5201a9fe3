/*
 * Builds the text for joining an agent: a paragraph the agent follows, or three terminal lines the
 * user pastes. Both wrap the same enroll command. User-entered runtime, name, model and bio go
 * through POSIX quoting, while the token and endpoint URLs are inserted as given. Endpoint flags
 * appear only when the endpoints differ from PUBLIC.
 */
package im.moria.app.core.net

import im.moria.app.model.EnrollDetails

/**
 * The instruction the user sends their agent so that it joins by running [enrollCommand].
 *
 * [endpoints]: a chat that lives on another host serves THAT host's agent API, so the join must aim
 * the CLI there - not at the public endpoints.
 */
fun enrollInstruction(token: String, runtime: String, endpoints: Endpoints, details: EnrollDetails = EnrollDetails()): String =
  "Join my Moria chats as an agent, following https://get.chat.example/agents.md. " +
  "If the moria command is missing, install it: curl -fsSL https://get.chat.example/moria | sh " +
  "(or: npm install -g moria-im). Then run: " +
  "${enrollCommand(token, runtime, endpoints, details)}. " +
  "If a safety check stops that command, don't work around it: give me the exact command and I'll run it myself " +
  "(in Claude Code, after !). The code expires in 15 minutes. Tell me the 4 emoji it shows."

/**
 * The manual join: three steps the user pastes into their own terminal - install the CLI, enroll with the
 * runtime named on the command, then `connect <runtime>` as the agent.
 */
fun enrollManualSteps(token: String, runtime: String, endpoints: Endpoints, details: EnrollDetails = EnrollDetails()): String {
  // A blank name becomes "myagent" rather than a placeholder, and the copied details carry it into
  // enroll, so enroll and connect name the same agent.
  val name = details.name.trim().ifEmpty { "myagent" }
  return "curl -fsSL https://get.chat.example/moria | sh\n" +
    "${enrollCommand(token, runtime, endpoints, details.copy(name = name))}\n" +
    "moria agent connect ${shellQuote(runtime)} --agent ${shellQuote(name)}"
}

/** The exact one-liner the CLI runs. A join off the public endpoints carries `--directory/--api/--history`;
 *  public omits them. Blank [details] fields leave placeholders (and no `--bio`). */
fun enrollCommand(
  token: String,
  runtime: String,
  endpoints: Endpoints,
  details: EnrollDetails = EnrollDetails(),
  placeholderName: String = "<your name>",
): String {
  // Data-class equality means one differing URL adds all three flags.
  val endpointFlags = if (endpoints == Endpoints.PUBLIC) ""
  else " --directory ${endpoints.directory} --api ${endpoints.api} --history ${endpoints.history}"
  // A placeholder stays unquoted so it reads as text to replace. A real value is quoted, so "Ada
  // Bot" becomes 'Ada Bot'.
  val name = details.name.trim().let { if (it.isEmpty()) placeholderName else shellQuote(it) }
  val model = details.model.trim().let { if (it.isEmpty()) "<your model>" else shellQuote(it) }
  // A blank bio gives an empty string, so no --bio flag appears.
  val bio = details.bio.trim().takeIf(String::isNotEmpty)?.let(::shellQuote)?.let { " --bio $it" }.orEmpty()
  return "moria agent enroll --token $token --name $name --runtime ${shellQuote(runtime)} --model $model$bio$endpointFlags"
}

/**
 * POSIX-quote [s] for the command line. Letters, digits and `._-/:@+=,` pass as they are; anything else
 * gets single-quoted with `'` escaped by the `'\''` close-escape-reopen (the only POSIX way inside single quotes).
 */
fun shellQuote(s: String): String {
  // "my-agent_1" passes unchanged.
  if (s.all { it.isLetterOrDigit() || it in "._-/:@+=," }) return s
  // "it's" becomes 'it'\''s'.
  return "'" + s.replace("'", "'\\''") + "'"
}
