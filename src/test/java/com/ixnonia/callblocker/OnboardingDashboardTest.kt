/*
 * Covers first-run onboarding, the dashboard's status and navigation, and the block statistics of
 * DashboardViewModel. The onboarding tests check both the UI and the stored completion flag. The
 * stats test inserts events around the day, week and month boundaries, then compares the view
 * model's triple with counts computed by the same rule.
 */
package com.ixnonia.callblocker

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixnonia.callblocker.data.entity.CallBlockEvent
import com.ixnonia.callblocker.data.prefs.AppPrefs
import com.ixnonia.callblocker.ui.screens.DashboardViewModel
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingDashboardTest : AppTest() {
    /**
     * Reads the first value emitted by the stored onboarding flag.
     */
    private fun onboarded() = runBlocking { AppPrefs.onboardingComplete(context).first() }

    @Test
    fun onboardingStepsThroughThreeSlidesAndOpensDashboardForGood() {
        val scenario = launchApp()
        waitForText("Spam Blocking")
        compose.onNodeWithText("Next").performClick()
        waitForText("Fraud Protection")
        compose.onNodeWithText("Next").performClick()
        waitForText("Smart Filters")
        // The last slide has no Skip, only Get Started.
        compose.onNodeWithText("Skip").assertDoesNotExist()
        compose.onNodeWithText("Get Started").performClick()
        waitForText("Blocked today: 0")
        assertTrue(onboarded())

        // Onboarding was popped: Back leaves the app instead of returning to it.
        scenario.onActivity {
            it.onBackPressedDispatcher.onBackPressed()
            assertTrue(it.isFinishing)
        }
        // A fresh launch after completion must open the dashboard directly.
        launchApp()
        waitForText("Blocked today: 0")
        compose.onNodeWithText("Spam Blocking").assertDoesNotExist()
    }

    @Test
    fun skipStoresTheFlagAndOpensDashboard() {
        launchApp()
        waitForText("Spam Blocking")
        compose.onNodeWithText("Skip").performClick()
        waitForText("Blocked today: 0")
        assertTrue(onboarded())
    }

    @Test
    fun dashboardShowsStatusAndOpensEveryScreen() {
        val scenario = launchDashboard()
        waitForText("Blocked this month: 0")
        compose.onNodeWithText("Premium: not active").assertExists()
        // The switch starts on; after the click the test waits for a node that is both labelled
        // Blocking and off.
        compose.onNodeWithText("Blocking").assertIsOn().performClick()
        waitForNode(hasText("Blocking") and isOff())

        // Each dashboard button is paired with text expected on its target screen; Back must
        // return to the dashboard each time.
        mapOf(
            "Blacklist" to "Blacklist (800)",
            "Add number" to "Label",
            "Check number" to "Check",
            "Subscription" to "Subscribe",
            "Settings" to "Block hidden numbers"
        ).forEach { (button, shown) ->
            compose.onNodeWithText(button).performClick()
            waitForText(shown)
            pressBack(scenario)
            waitForText("Blocked today: 0")
        }
    }

    @Test
    fun statsCountEventsFromTheStartOfTheDayWeekAndMonth() {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        // Converts Calendar's numbering (1 = Sunday to 7 = Saturday) to DayOfWeek's (1 = Monday to
        // 7 = Sunday). Sunday gives (1 + 5) % 7 + 1 = 7, and Monday gives (2 + 5) % 7 + 1 = 1.
        val firstDay = DayOfWeek.of((Calendar.getInstance().firstDayOfWeek + 5) % 7 + 1)
        val dayStart = today.atStartOfDay(zone).toInstant().toEpochMilli()
        val weekStart = today.with(TemporalAdjusters.previousOrSame(firstDay)).atStartOfDay(zone).toInstant().toEpochMilli()
        val monthStart = today.withDayOfMonth(1).atStartOfDay(zone).toInstant().toEpochMilli()
        // Each boundary and the millisecond before it, so every count is tested on both sides of
        // its start.
        val times = listOf(dayStart, weekStart, monthStart).flatMap { listOf(it, it - 1) }
        runBlocking { times.forEach { db.callBlockEventDao().insert(CallBlockEvent(phoneNumber = "1", reason = null, timestampMillis = it)) } }

        // When monthStart < weekStart < dayStart this is (1, 3, 5). On a day that starts both the
        // week and the month, all three starts coincide and it is (3, 3, 3).
        val expected = Triple(times.count { it >= dayStart }, times.count { it >= weekStart }, times.count { it >= monthStart })
        val viewModel = DashboardViewModel(context)
        waitFor { viewModel.callStats.value == expected }
        assertEquals(expected, viewModel.callStats.value)
    }
}
