/*
 * Checks how Endpoints turns a host into three service URLs and how the agent enrol command is
 * built. The public host, even with spaces and a trailing slash, maps to fixed https subdomains,
 * while any other host gets plain http on ports 5556, 5558 and 5559.
 */
package im.moria.app.core.net

import im.moria.app.model.EnrollDetails
import kotlin.test.Test
import kotlin.test.assertEquals

class EndpointsTest {
    @Test
    fun hostsMapToSubdomainsOrDevPorts() {
        assertEquals(Endpoints("https://net.chat.example", "https://history.chat.example", "https://api.chat.example"), Endpoints.PUBLIC)
        assertEquals(Endpoints.PUBLIC, Endpoints.forHost(" chat.example/ "))
        // By position the URLs are api, history and directory: 5556 is api and 5559 is directory.
        assertEquals(Endpoints("http://localhost:5556", "http://localhost:5558", "http://localhost:5559"), Endpoints.forHost("localhost"))
        assertEquals("http://192.168.1.5:5559", Endpoints.forHost("192.168.1.5").directory)
        assertEquals("http://box.local:5556", Endpoints.forHost("box.local").api)
    }

    @Test
    fun enrollCommandQuotesUserTextAndAimsAtTheChatsHost() {
        assertEquals(
            "moria agent enroll --token T1 --name <your name> --runtime claude --model <your model>",
            enrollCommand("T1", "claude", Endpoints.PUBLIC),
        )
        val dev = Endpoints.forHost("localhost")
        // The name is trimmed and single-quoted, and a quote inside text becomes '\'' in shell
        // style. Only a non-public host adds the directory, api and history flags, and with no
        // details the public command keeps its placeholders unquoted.
        assertEquals(
            "moria agent enroll --token T1 --name 'Ada Bot' --runtime claude --model gpt-5 --bio 'it'\\''s me'" +
                " --directory http://localhost:5559 --api http://localhost:5556 --history http://localhost:5558",
            enrollCommand("T1", "claude", dev, EnrollDetails(name = " Ada Bot ", model = "gpt-5", bio = "it's me")),
        )
        val manual = enrollManualSteps("T1", "claude", Endpoints.PUBLIC).lines()
        assertEquals("moria agent connect claude --agent myagent", manual[2])
        assertEquals(true, manual[1].contains("--name myagent"))
    }
}
