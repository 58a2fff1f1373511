/*
 * The add screen keeps both fields in remembered state and draws them through NumberForm, which
 * holds no state of its own: the caller owns the values and the callbacks. On save, trimmed values
 * go to the activity-scoped view model and the screen pops at once. Edit number reuses the same
 * form with its own fields and save action.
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

@Composable
fun AddNumberScreen(navController: NavController) {
    val viewModel = blacklistViewModel()
    var phone by remember { mutableStateOf("") }
    var label by remember { mutableStateOf("") }

    NumberForm("Add number", phone, { phone = it }, label, { label = it }) {
        // Both values are trimmed, so " +15550100 " is stored as "+15550100"; an empty label is
        // saved as an empty string.
        viewModel.addNumber(phone.trim(), label.trim())
        // Pops without waiting for the insert to finish.
        navController.popBackStack()
    }
}

/**
 * Phone and label fields with a Save button, shared by Add and Edit.
 */
@Composable
fun NumberForm(
    title: String,
    phone: String,
    onPhoneChange: (String) -> Unit,
    label: String,
    onLabelChange: (String) -> Unit,
    onSave: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(title, style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(phone, onPhoneChange, label = { Text("Phone number") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(label, onLabelChange, label = { Text("Label") }, modifier = Modifier.fillMaxWidth())
        // A whitespace-only number counts as blank, so "   " cannot be saved.
        Button(onClick = onSave, enabled = phone.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
            Text("Save")
        }
    }
}
