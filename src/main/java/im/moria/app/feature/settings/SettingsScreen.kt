/*
 * Builds the settings screen as one scrolling column of grouped rows, followed by the dialogs
 * those rows can raise. A row tap either pushes a Route onto the navigator from LocalNav or sets
 * one of the remembered flags declared at the top. While a flag is true, its dialog is composed
 * over the column. Theme and device-colour choices are written straight to Appearance, so the
 * controls redraw from that state. Sign-out and account deletion call
 * the core from LocalCore inside coroutines and share one busy flag.
 */
package im.moria.app.feature.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.GroupAdd
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.PhoneIphone
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import im.moria.app.Feedback
import im.moria.app.LocalCore
import im.moria.app.model.PrincipalKind
import im.moria.app.nav.AppRequests
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.platformColorScheme
import im.moria.app.platformName
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Appearance
import im.moria.app.theme.Q
import im.moria.app.theme.ThemeMode
import im.moria.app.theme.isDark
import im.moria.app.ui.Avatar
import im.moria.app.ui.CopyBlock
import im.moria.app.ui.GroupRow
import im.moria.app.ui.Hero
import im.moria.app.ui.ListGroup
import im.moria.app.ui.QTopBar

import kotlinx.coroutines.launch

/**
 * Reads the navigator, core and workspace on each composition. The dialog flags and busy use plain
 * remember, so they start false every time this screen enters composition.
 */
@Composable
fun SettingsScreen() {
  val nav = LocalNav.current
  val core = LocalCore.current
  val ws by rememberWorkspace()
  var showRecovery by remember { mutableStateOf(false) }
  var showPairWeb by remember { mutableStateOf(false) }
  var confirmLogout by remember { mutableStateOf(false) }
  var confirmDelete by remember { mutableStateOf(false) }
  // Shared by the logout and delete dialogs. It is set true just before the core call and back to
  // false after it, whichever way the call ends, so neither confirm button can start a second call
  // while one is running.
  var busy by remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()
  // True only when the platform returns a colour scheme for the current light or dark mode. A null
  // result hides the device-colours row and its divider below.
  val deviceColorsAvailable = platformColorScheme(isDark()) != null

  Column(Modifier.fillMaxSize()) {
    QTopBar(title = "Settings", onBack = { nav.pop() })
    // Scrolling and padding apply only to this inner column, so the top bar stays fixed while the
    // groups move beneath it, and 40dp of space is left under the last group.
    Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 40.dp)) {
      // The profile hero appears only once the workspace has a current user. With me null, the
      // screen opens directly on the Appearance group.
      ws.me?.let { me ->
        Hero(
          icon = { Avatar(me.name, kind = PrincipalKind.Human, size = 84.dp, id = me.id) },
          title = { Text(me.name, style = MaterialTheme.typography.headlineSmall) },
          body = {
            Text("@${me.handle}", color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyMedium)
            ws.project?.let {
              // Shown only when a project is set, joining the project's emoji and name with the
              // user's role label after a middle dot.
              Text("${it.emoji} ${it.name} · ${me.role.label}",
                color = Q.colors.inkSoft, style = MaterialTheme.typography.labelMedium)
            }
            TextButton(onClick = { nav.push(Route.EditProfile) }) { Text("Edit your profile") }
          },
        )
      }

      ListGroup(header = "Appearance") {
        Column(Modifier.padding(16.dp)) {
          Text("Theme", style = MaterialTheme.typography.bodyLarge)
          Spacer(Modifier.height(8.dp))
          SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            // The highlighted segment follows Appearance.mode. A tap only calls chooseMode, and the
            // highlight moves when that state changes.
            // itemShape(i, size) rounds only the outer corners of the row. With three entries,
            // index 0 is rounded on the left, index 2 on the right and index 1 on neither.
            ThemeMode.entries.forEachIndexed { i, t ->
              SegmentedButton(selected = Appearance.mode == t,
                onClick = { Appearance.chooseMode(t) },
                shape = SegmentedButtonDefaults.itemShape(i, ThemeMode.entries.size)) {
                Text(t.label)
              }
            }
          }
        }
        // Only offered where the platform provides a device colour scheme.
        if (deviceColorsAvailable) {
          HorizontalDivider(Modifier.padding(horizontal = 16.dp),
            color = Q.colors.line)
          // Like the theme buttons, the switch keeps no local state. It reads deviceColors from
          // Appearance and writes through chooseDeviceColors.
          GroupRow(
            title = "Use device colours",
            subtitle = "Surfaces follow your wallpaper. People stay indigo and agents stay teal, because those colours mean something.",
            chevron = false,
            divider = false,
            trailing = {
              Switch(checked = Appearance.deviceColors, onCheckedChange = { Appearance.chooseDeviceColors(it) })
            },
          )
        }
      }

      ListGroup(header = "Your devices") {
        // Informational only: this row has no onClick and no chevron.
        GroupRow(title = "This device", subtitle = platformName, leadingIcon = Icons.Outlined.Devices, chevron = false)
        // Opens the pairing dialog by setting showPairWeb rather than navigating to another
        // screen.
        GroupRow(
          title = "Manage from a browser",
          subtitle = "Open web.messenger.example on your computer and scan the code",
          leadingIcon = Icons.Outlined.Language,
          divider = false,
          onClick = { showPairWeb = true },
        )
      }

      ListGroup(header = "Computers") {
        // One row per host in the workspace, each opening that host's Computer route by its id.
        // With no hosts, only the pairing row remains in the group. Host rows keep their default
        // divider, which separates them from the pairing row.
        ws.hosts.forEach { host ->
          GroupRow(
            title = host.name,
            subtitle = "See and control what moria runs there",
            leadingIcon = Icons.Outlined.Computer,
            onClick = { nav.push(Route.Computer(host.id)) },
          )
        }
        GroupRow(
          title = "Pair a computer",
          subtitle = "Run agents there with your own keys or local models, and control them from here",
          leadingIcon = Icons.Outlined.Add,
          divider = false,
          onClick = { nav.push(Route.ConnectAgent) },
        )
      }

      ListGroup(header = "Projects") {
        GroupRow(
          title = "Join with an invite link",
          subtitle = "Someone sent you a link to their project",
          leadingIcon = Icons.Outlined.GroupAdd,
          divider = false,
          onClick = { nav.push(Route.JoinProject) },
        )
      }

      ListGroup(header = "Safety") {
        GroupRow(
          title = "Passkeys",
          subtitle = "Open your account on any device with Face ID or a fingerprint",
          leadingIcon = Icons.Outlined.Fingerprint,
          onClick = { nav.push(Route.Passkeys) },
        )
        // Linking a new device is hidden unless the core reports canLinkDevices.
        if (core.canLinkDevices) {
          GroupRow(
            title = "Add a device",
            subtitle = "Scan the code on a new phone or computer",
            leadingIcon = Icons.Outlined.QrCodeScanner,
            onClick = { nav.push(Route.AddDevice()) },
          )
        }
        FinishNewRecoveryKeyRow()
        GroupRow(
          title = "Recovery key",
          subtitle = "For when you have no other device at hand",
          leadingIcon = Icons.Outlined.Key,
          onClick = { showRecovery = true },
        )
        // Has no onClick and no chevron, so it states a behaviour rather than opening anything.
        GroupRow(
          title = "Identity alerts",
          subtitle = "We'll tell you if a device or agent appears on your account that you didn't add",
          leadingIcon = Icons.Outlined.Shield,
          chevron = false,
          divider = false,
        )
      }

      ListGroup(header = "How permissions work") {
        val enforced = "✓"
        // Every call leaves last at its default of false, so a divider follows each rule,
        // including the fourth one.
        Enforcement(enforced, "Only you can change your name here, on an agent's editor card or in a computer's settings. A change made elsewhere is cancelled and you see it happen.")
        Enforcement(enforced, "Being in a project is not the same as administering one. A member does not have to give away their recovery key to work.")
        Enforcement(enforced, "A deleted message is shown deleted. It never reappears from a copy another device held before the delete arrived, and a message you wrote yourself stays yours to delete.")
        Enforcement(enforced, "Turning off link previews stops the phone telling a site you opened it: a pre-rendered card is cancelled if it takes longer than 1.5 seconds unless you opted in.")
      }

      ListGroup(header = "Account") {
        GroupRow(
          title = "Log out",
          subtitle = "Forgets this device. Your recovery key gets you back in",
          leadingIcon = Icons.Outlined.Logout,
          onClick = { confirmLogout = true },
        )
        // Tinted with the theme's error colour in both title and subtitle. It only opens the
        // confirmation dialog; nothing is deleted until that dialog's button is pressed.
        GroupRow(
          title = "Delete account",
          subtitle = "Signs out every device and releases your username. Cannot be undone",
          leadingIcon = Icons.Outlined.DeleteForever,
          tint = MaterialTheme.colorScheme.error,
          subtitleTint = MaterialTheme.colorScheme.error,
          divider = false,
          onClick = { confirmDelete = true },
        )
      }

      ListGroup(header = "Help and privacy") {
        // Seeded once from Feedback.usage.enabled when this group first composes. Each flip writes
        // both the local state, which redraws the switch at once, and the Feedback setting.
        var shareCounts by remember { mutableStateOf(Feedback.usage.enabled) }
        GroupRow(
          title = "Share anonymous usage counts",
          subtitle = "Once a day: which app and version you use. No account, device or address is sent.",
          leadingIcon = Icons.Outlined.BarChart,
          chevron = false,
          trailing = {
            Switch(checked = shareCounts,
              onCheckedChange = {
                shareCounts = it
                Feedback.usage.enabled = it
              })
          },
        )
        // Pushes a fresh Route.ReportProblem instance each time, like AddDevice above.
        GroupRow(
          title = "Report a problem",
          subtitle = "Tell us what went wrong; you see everything that's sent",
          leadingIcon = Icons.Outlined.BugReport,
          onClick = { nav.push(Route.ReportProblem()) },
        )
        if (offersIphoneBeta) {
          GroupRow(
            title = "Get the iPhone app (beta)",
            subtitle = "Ask for an invite to the TestFlight beta",
            leadingIcon = Icons.Outlined.PhoneIphone,
            onClick = { nav.push(Route.BetaRequest) },
          )
        }
        GroupRow(
          title = "About",
          subtitle = "Version, what's new, privacy policy, open-source licenses",
          leadingIcon = Icons.Outlined.Info,
          divider = false,
          onClick = { nav.push(Route.About) },
        )
      }
    }
  }

  // Composed outside the scrolling column, so the dialog appears over the whole screen whenever
  // confirmLogout is true.
  if (confirmLogout) {
    AlertDialog(
      onDismissRequest = { confirmLogout = false },
      title = { Text("Log out on this device?") },
      text = { Text("You can log back in with your recovery key, or from another device you are already signed in on.") },
      confirmButton = { TextButton(enabled = !busy, onClick = {
        scope.launch {
          busy = true
          // runCatching turns any exception from logout into the failure branch. The dialog
          // closes only on success, and the app then leaves for onboarding. On failure it stays
          // open, and the error goes to Feedback.error.recoverable with the exception's message as
          // why, so the user can press Log out again.
          runCatching { core.logout() }
            .onSuccess {
              confirmLogout = false
              // tryEmit doesn't suspend, so whether the route is delivered depends on the flow's buffer.
              AppRequests.route.tryEmit(Route.Onboarding)
            }
            .onFailure { t ->
              Feedback.error.recoverable(
                operation = "sign_out",
                what = "Couldn't log out.",
                why = t.message ?: "",
                nextStep = "Try again. If it fails again, restart the app.",
                cause = t,
              )
            }
          // Runs after both outcomes, which re-enables the confirm button for a retry while the
          // dialog is still open.
          busy = false
        }
      }) { Text("Log out") } },
      dismissButton = { TextButton(onClick = { confirmLogout = false }) { Text("Cancel") } },
    )
  }
  // Same sequence as the logout dialog, but it calls deleteAccount and gives a connection hint as
  // the next step. It reads the same busy flag, so a running sign-out also disables this button.
  if (confirmDelete) {
    AlertDialog(
      onDismissRequest = { confirmDelete = false },
      title = { Text("Delete your account?") },
      text = { Text("This signs out every device and releases your username. Messages already sent " +
        "stay where they are, and this signs your account out properly. It does not promise a " +
        "device that is offline right now holds no copy.") },
      confirmButton = { TextButton(enabled = !busy, onClick = {
        scope.launch {
          busy = true
          runCatching { core.deleteAccount() }
            .onSuccess {
              confirmDelete = false
              AppRequests.route.tryEmit(Route.Onboarding)
            }
            .onFailure { t ->
              Feedback.error.recoverable(
                operation = "delete_account",
                what = "Couldn't delete the account.",
                why = t.message ?: "",
                nextStep = "Check your connection and try again.",
                cause = t,
              )
            }
          busy = false
        }
      }) { Text("Delete", color = MaterialTheme.colorScheme.error) } },
      dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
    )
  }
  // The trailing lambda is the dialog's onClose, which clears showRecovery. The dialog's own
  // buttons and a dismiss gesture all route through it.
  if (showRecovery) {
    RecoveryKeyDialog { showRecovery = false }
  }
  // Information only: the single Done button and dismissal both just clear showPairWeb.
  if (showPairWeb) {
    AlertDialog(onDismissRequest = { showPairWeb = false },
      title = { Text("Use moria in a browser") }, text = {
        Column { Text("Open web.messenger.example on your computer. Choose Sign in, then Scan a QR code. Scan this from here; the browser never sees your recovery key.") }
      },
      confirmButton = { TextButton(onClick = { showPairWeb = false }) { Text("Done") } })
  }
}

/** One rule the app enforces and how. */
@Composable
internal fun Enforcement(what: String, how: String, last: Boolean = false) {
  // Each rule is a title line above a smaller, softer explanation, padded to line up with the
  // GroupRow entries around it.
  Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
    Text(what, style = MaterialTheme.typography.bodyLarge)
    Text(how, color = Q.colors.inkSoft, style = MaterialTheme.typography.bodySmall)
  }
  // last is the only way to drop the trailing divider, which makes it the caller's job to mark the
  // final entry in a group.
  if (!last) HorizontalDivider(Modifier.padding(horizontal = 16.dp),
    color = Q.colors.line)
}

/**
 * Fetches the words from the core on every recomposition instead of remembering them. When there
 * are no words (for example, no account on this device), the placeholder text shows, no rotation
 * hint appears and dismissButton is null, leaving only the confirm button.
 */
@Composable
private fun RecoveryKeyDialog(onClose: () -> Unit) {
  val core = LocalCore.current
  val nav = LocalNav.current
  val words = core.recoveryWords()
  // Rotation is only offered where the core supports it and there are words to replace.
  val canRotate = core.canRotateRecoveryKey && words.isNotEmpty()
  // The rotate button calls onClose before pushing NewRecoveryKey, so the dialog's flag is already
  // cleared when the new screen opens. The dialog does not linger underneath it.
  AlertDialog(
    onDismissRequest = onClose,
    title = { Text("Your recovery key") },
    text = {
      Column {
        Text("Write these 24 words on paper and keep them somewhere safe. Anyone with them can take over your account.")
        Spacer(Modifier.height(12.dp))
        // An empty list shows the placeholder instead of CopyBlock, so there is never an empty
        // copy box.
        if (words.isEmpty()) {
          Text("No account on this device yet.", color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyMedium)
        } else CopyBlock(words.numbered(), label = "Copy")
        // The hint text and the rotate button share canRotate, so the hint never appears without a
        // button to act on it.
        if (canRotate) {
          Spacer(Modifier.height(12.dp))
          Text("Someone may have seen them? Make new ones: your account stays the same and " +
            "the old words stop working.",
            color = Q.colors.inkSoft, style = MaterialTheme.typography.bodySmall)
        }
      }
    },
    confirmButton = { TextButton(onClick = onClose) { Text("I have written them down") } },
    dismissButton = if (canRotate) {
      { TextButton(onClick = { onClose(); nav.push(Route.NewRecoveryKey) }) { Text("Make a new one") } }
    } else null,
  )
}
