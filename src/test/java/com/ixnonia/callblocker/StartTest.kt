/*
 * Checks what a launcher start does with the call-screening role. With the role available but not
 * held, the activity requests it; with it held, nothing is requested.
 */
package com.ixnonia.callblocker

import android.app.role.RoleManager
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    /**
     * A getter, so each use reads the RoleManager shadow of the current context.
     */
    private val roles get() = shadowOf(context.getSystemService(RoleManager::class.java))

    @Test
    fun freshInstallOpensOnboardingAndAsksForTheScreeningRole() {
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        launchApp().onActivity {
            // The role request is expected as the next activity started for a result, naming the
            // role in EXTRA_ROLE_NAME.
            val request = shadowOf(it).nextStartedActivityForResult.intent
            assertEquals(RoleManager.ROLE_CALL_SCREENING, request.getStringExtra(Intent.EXTRA_ROLE_NAME))
        }
        waitForText("Spam Blocking")
    }

    @Test
    fun storedFlagOpensDashboardAndAHeldRoleIsNotAskedFor() {
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        launchDashboard().onActivity { assertNull(shadowOf(it).nextStartedActivityForResult) }
        waitForText("Blocked today: 0")
        compose.onNodeWithText("Spam Blocking").assertDoesNotExist()
    }
}
