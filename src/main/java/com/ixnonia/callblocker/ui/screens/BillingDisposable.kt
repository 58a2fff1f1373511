/*
 * Closes the billing connection when a Compose DisposableEffect leaves composition or restarts on
 * changed keys.
 */
package com.ixnonia.callblocker.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.ixnonia.callblocker.billing.BillingManager

class BillingDisposable(private val billingManager: BillingManager) : DisposableEffectResult {
    override fun dispose() = billingManager.endConnection()
}
