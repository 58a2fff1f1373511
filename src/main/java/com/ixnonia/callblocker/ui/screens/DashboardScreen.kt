/*
 * The home screen shows blocked-call counts for today, this week and this month, the master
 * blocking switch, premium state and a button for each other screen. All values come from
 * StateFlows on its own view model and redraw when they emit. The view model here has no explicit
 * owner, so, unlike blacklistViewModel, it is not tied to the activity.
 */
package com.ixnonia.callblocker.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.ixnonia.callblocker.ui.Screens

@Composable
fun DashboardScreen(navController: NavController) {
    val context = LocalContext.current.applicationContext
    // The factory runs only on first creation in the current ViewModelStoreOwner.
    val viewModel: DashboardViewModel = viewModel { DashboardViewModel(context) }
    val stats by viewModel.callStats.collectAsState()
    val blocking by viewModel.blockingEnabled.collectAsState()
    val premium by viewModel.isPremium.collectAsState()

    // Scrolling keeps every button reachable on short screens; since padding comes after
    // verticalScroll, the padding scrolls along with the content.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Call Blocker", style = MaterialTheme.typography.headlineMedium)
        // stats is a triple in the order today, week and month.
        Text("Blocked today: ${stats.first}")
        Text("Blocked this week: ${stats.second}")
        Text("Blocked this month: ${stats.third}")
        // The switch passes its new value straight to toggleBlock.
        SwitchRow("Blocking", blocking, viewModel::toggleBlock)
        Text(if (premium) "Premium: active" else "Premium: not active")
        // Each button navigates to the screen's name as its route; editing is missing here because
        // it needs a row id.
        listOf(
            Screens.Blacklist to "Blacklist",
            Screens.AddNumber to "Add number",
            Screens.CheckNumber to "Check number",
            Screens.Subscription to "Subscription",
            Screens.Settings to "Settings"
        ).forEach { (screen, title) ->
            Button(onClick = { navController.navigate(screen.name) }, modifier = Modifier.fillMaxWidth()) {
                Text(title)
            }
        }
    }
}
