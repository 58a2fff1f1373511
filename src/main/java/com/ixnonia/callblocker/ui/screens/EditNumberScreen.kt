/*
 * Loads one blacklist row by id, copies it into editable fields and saves the changes back with an
 * update. It shows a loading text until the load finishes, then either a not-found message or the
 * shared NumberForm. The save waits for the update to finish before popping, so leaving the screen
 * cannot cancel the write.
 */
package com.ixnonia.callblocker.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.ixnonia.callblocker.data.entity.BlockedNumber
import kotlinx.coroutines.launch

@Composable
fun EditNumberScreen(navController: NavController, id: Long?) {
    val context = LocalContext.current
    val dao = remember { CallBlockerDatabase.getInstance(context).blockedNumberDao() }
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var number by remember { mutableStateOf<BlockedNumber?>(null) }
    var phone by remember { mutableStateOf("") }
    var label by remember { mutableStateOf("") }

    // Keyed on id, so the row reloads only when the id changes, not on every recomposition.
    LaunchedEffect(id) {
        // A null id and a missing row both lead to the not-found message.
        number = id?.let { dao.getById(it) }
        phone = number?.phoneNumber.orEmpty()
        label = number?.label.orEmpty()
        loading = false
    }

    // A local copy of the delegated state lets the compiler treat it as non-null in the else
    // branch and the save lambda.
    val current = number
    when {
        loading -> Text("Loading…", modifier = Modifier.padding(24.dp))
        current == null -> Text("This number is not in the blacklist.", modifier = Modifier.padding(24.dp))
        else -> NumberForm("Edit number", phone, { phone = it }, label, { label = it }) {
            scope.launch {
                // copy keeps the id and isActive, so @Update rewrites the same row and leaves its
                // active flag alone.
                dao.update(current.copy(phoneNumber = phone.trim(), label = label.trim()))
                // Runs after the update returns; the scope belongs to this screen and ends when it
                // leaves.
                navController.popBackStack()
            }
        }
    }
}
