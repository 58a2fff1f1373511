/*
 * Lets the user test a number against the blacklist without a call: the typed text is trimmed,
 * looked up through the DAO and the verdict is shown below the button. The verdict is cleared on
 * every edit, so a stale result never stands beside new text. The lookup runs in the screen's
 * coroutine scope and is cancelled if the screen leaves.
 */
package com.ixnonia.callblocker.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.ixnonia.callblocker.data.db.CallBlockerDatabase
import kotlinx.coroutines.launch

@Composable
fun CheckNumberScreen(navController: NavController) {
    val context = LocalContext.current
    // remember keeps one DAO reference for as long as the screen stays composed.
    val dao = remember { CallBlockerDatabase.getInstance(context).blockedNumberDao() }
    val scope = rememberCoroutineScope()
    var phone by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Check number", style = MaterialTheme.typography.headlineMedium)
        // Any edit clears the last verdict.
        OutlinedTextField(
            value = phone,
            onValueChange = { phone = it; result = null },
            label = { Text("Phone number") },
            modifier = Modifier.fillMaxWidth()
        )
        Button(
            onClick = {
                val query = phone.trim()
                scope.launch {
                    // The same lookup as CallBlockerService, so a switched-off row is not blocked.
                    val hit = dao.getByPhone(query)
                    // The match is on the exact trimmed text, so "+1 555 0100" does not find a row
                    // stored as "+15550100".
                    result = if (hit != null) "Blocked: $query (${hit.label})" else "Not blocked: $query is not on the blacklist"
                }
            },
            enabled = phone.isNotBlank(),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Check")
        }
        // Nothing is shown before the first check.
        result?.let { Text(it) }
    }
}
