/*
 * Shows every blacklist row from the shared view model, each with its label, an active switch and
 * a delete button; tapping a row opens its editor. The list re-renders whenever the view model's
 * blacklist flow emits, so switches and deletions show only once they are stored.
 * blacklistViewModel gives Add number and this screen the same instance.
 */
package com.ixnonia.callblocker.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.ixnonia.callblocker.ui.Screens

@Composable
fun BlacklistScreen(navController: NavController) {
    val viewModel = blacklistViewModel()
    // collectAsState on the StateFlow starts from its current value, so the list is never null.
    val numbers by viewModel.blacklist.collectAsState()

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        // The count includes switched-off rows as well.
        Text("Blacklist (${numbers.size})", style = MaterialTheme.typography.headlineMedium)
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Keying by id keeps each row's composition tied to its database row when rows are
            // added or removed. A tap navigates to the EditNumber name, a slash and the row id.
            items(numbers, key = { it.id }) { number ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { navController.navigate("${Screens.EditNumber.name}/${number.id}") }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(number.phoneNumber)
                        Text(number.label, style = MaterialTheme.typography.bodySmall)
                    }
                    // The switch shows the stored flag; a switched-off row stays listed but no
                    // longer matches getByPhone.
                    Switch(
                        checked = number.isActive,
                        onCheckedChange = { viewModel.toggleActive(number, it) },
                        modifier = Modifier.semantics { contentDescription = "Active ${number.phoneNumber}" }
                    )
                    // Deletes at once, with no confirmation step.
                    IconButton(onClick = { viewModel.removeNumber(number) }) {
                        Icon(Icons.Default.Delete, contentDescription = "Delete ${number.phoneNumber}")
                    }
                }
            }
        }
    }
}

/**
 * Scoped to the activity, so a save started on Add number still finishes after that screen pops.
 */
@Composable
fun blacklistViewModel(): BlacklistViewModel {
    val context = LocalContext.current
    // The composition's context must be the activity itself, because it is cast to
    // ComponentActivity to serve as the ViewModelStoreOwner.
    return viewModel(viewModelStoreOwner = context as ComponentActivity) {
        // The factory runs only when no instance exists yet; it passes the application context, so
        // the view model holds no reference to the activity.
        BlacklistViewModel(context.applicationContext)
    }
}
