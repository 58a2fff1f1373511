/*
 * Three switches for blocking unknown, hidden and template-matched numbers, each read from a
 * PremiumPrefs flow and written back with a coroutine. No local copy is kept, so a switch moves
 * only after the stored value changes and the flow emits. SwitchRow is shared with Dashboard's
 * blocking switch.
 */
package com.ixnonia.callblocker.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.ixnonia.callblocker.data.prefs.PremiumPrefs
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(navController: NavController) {
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // remember keeps the same flow across recompositions, so collection is not restarted; each
    // switch shows off until the first stored value is read.
    val blockUnknown by remember { PremiumPrefs.observeBlockUnknown(context) }.collectAsState(initial = false)
    val blockHidden by remember { PremiumPrefs.observeBlockHidden(context) }.collectAsState(initial = false)
    val blockTemplate by remember { PremiumPrefs.observeBlockTemplate(context) }.collectAsState(initial = false)

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Settings", style = MaterialTheme.typography.headlineMedium)
        // The write runs in the screen's scope and is cancelled if the screen leaves before it
        // completes.
        SwitchRow("Block unknown numbers", blockUnknown) { scope.launch { PremiumPrefs.setBlockUnknown(context, it) } }
        SwitchRow("Block hidden numbers", blockHidden) { scope.launch { PremiumPrefs.setBlockHidden(context, it) } }
        SwitchRow("Block by template (+1900)", blockTemplate) { scope.launch { PremiumPrefs.setBlockTemplate(context, it) } }
    }
}

/**
 * The whole row toggles, so its text is the switch's name.
 */
@Composable
fun SwitchRow(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // toggleable with Role.Switch makes the row one control for taps and accessibility.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text, modifier = Modifier.weight(1f))
        // A null callback leaves the Switch display-only, so taps reach only the row and it is not
        // a second control.
        Switch(checked = checked, onCheckedChange = null)
    }
}
