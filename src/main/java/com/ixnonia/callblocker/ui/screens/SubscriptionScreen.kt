/*
 * Buys the premium subscription through a BillingManager created for this screen, connected when
 * the screen enters and handed to BillingDisposable when it leaves. It shows the stored premium
 * flag, billing's latest status text and the product name, and enables Subscribe only when a
 * product is loaded and premium is not yet active. Premium is read from DataStore, so it turns on
 * only after BillingManager stores it.
 */
package com.ixnonia.callblocker.ui.screens

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.ixnonia.callblocker.billing.BillingManager
import com.ixnonia.callblocker.data.prefs.PremiumPrefs

@Composable
fun SubscriptionScreen(navController: NavController) {
    val context = LocalContext.current
    // One manager for as long as the screen stays composed, built on the application context.
    val billingManager = remember { BillingManager(context.applicationContext) }
    DisposableEffect(billingManager) {
        billingManager.startConnection()
        // The returned result is disposed when the screen leaves composition or the key changes.
        BillingDisposable(billingManager)
    }
    val status by billingManager.status.collectAsState()
    val product by billingManager.product.collectAsState()
    // initial false shows premium as not active until the stored value is read.
    val premium by remember { PremiumPrefs.observePremium(context.applicationContext) }.collectAsState(initial = false)

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Subscription", style = MaterialTheme.typography.headlineMedium)
        Text(if (premium) "Premium: active" else "Premium: not active")
        Text(status)
        // The name appears only after product details have arrived.
        product?.let { Text(it.name) }
        // The composition's context is cast to Activity because the billing flow must be launched
        // from one.
        Button(
            onClick = { billingManager.launchPurchase(context as Activity) },
            enabled = product != null && !premium,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Subscribe")
        }
    }
}
