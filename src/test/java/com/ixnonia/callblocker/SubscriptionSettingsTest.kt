/*
 * Tests the subscription screen when billing is unavailable, and the settings switches stored in
 * PremiumPrefs, reading stored values straight from the preference flows.
 */
package com.ixnonia.callblocker

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixnonia.callblocker.data.prefs.PremiumPrefs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SubscriptionSettingsTest : AppTest() {
    /** Billing 7.1.1 logs this when endConnection unregisters its purchase receivers. */
    private fun connectionEnded() = ShadowLog.getLogsForTag("BillingBroadcastManager").isNotEmpty()

    @Test
    fun subscriptionShowsBillingUnavailableWithPremiumOffAndEndsTheConnectionWhenLeft() {
        // Under Robolectric no billing service is present, so the screen shows this message and
        // Subscribe stays disabled.
        val scenario = openFromDashboard("Subscription", "Billing unavailable: Billing service unavailable on device.")
        compose.onNodeWithText("Premium: not active").assertExists()
        compose.onNodeWithText("Subscribe").assertIsNotEnabled()
        // The connection must still be open while the screen is shown; it ends only after Back.
        assertFalse(connectionEnded())

        pressBack(scenario)
        waitForText("Blocked today: 0")
        assertTrue(connectionEnded())
        // Premium stays false because no purchase could be made.
        assertFalse(runBlocking { PremiumPrefs.observePremium(context).first() })
    }

    @Test
    fun settingsSwitchesStoreTheirValues() {
        val scenario = openFromDashboard("Settings", "Block hidden numbers")
        // Both switches start off and are turned on; Block hidden numbers is left alone.
        listOf("Block unknown numbers", "Block by template (+1900)").forEach {
            compose.onNodeWithText(it).assertIsOff().performClick()
        }
        // Waits for the last switch's value to be stored before reading all three.
        compose.waitUntil { runBlocking { PremiumPrefs.observeBlockTemplate(context).first() } }
        assertEquals(
            listOf(true, false, true),
            runBlocking {
                listOf(
                    PremiumPrefs.observeBlockUnknown(context).first(),
                    PremiumPrefs.observeBlockHidden(context).first(),
                    PremiumPrefs.observeBlockTemplate(context).first()
                )
            }
        )

        // Reopening Settings must show the stored values, not defaults.
        pressBack(scenario)
        waitForText("Blocked today: 0")
        compose.onNodeWithText("Settings").performClick()
        waitForText("Block hidden numbers")
        compose.onNodeWithText("Block unknown numbers").assertIsOn()
        compose.onNodeWithText("Block hidden numbers").assertIsOff()
        compose.onNodeWithText("Block by template (+1900)").assertIsOn()
    }
}
