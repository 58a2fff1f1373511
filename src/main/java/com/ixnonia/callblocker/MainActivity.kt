/*
 * Asks the system for the call-screening role on every start, then builds the Compose UI once the
 * stored onboarding flag has been read. The role request is started before content is set, so the
 * system dialog can appear over the first screen. Navigation is created only after the flag
 * arrives, and the flag decides whether onboarding or the normal start screen is shown.
 */
package com.ixnonia.callblocker

import android.app.role.RoleManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.navigation.compose.rememberNavController
import com.ixnonia.callblocker.data.prefs.AppPrefs
import com.ixnonia.callblocker.ui.AppNavigation
import kotlinx.coroutines.flow.first

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on each onCreate, including recreation; when the role is already held it does
        // nothing.
        requestScreeningRole()
        setContent {
            MaterialTheme {
                Surface {
                    // Null until the first stored value arrives, so the start screen is chosen once.
                    val onboarded by produceState<Boolean?>(null) {
                        value = AppPrefs.onboardingComplete(applicationContext).first()
                    }
                    // Nothing is composed while the value is null; after that, a false flag means
                    // showOnboarding is true.
                    onboarded?.let { AppNavigation(rememberNavController(), showOnboarding = !it) }
                }
            }
        }
    }

    /**
     * Without the call-screening role the system sends no call to CallBlockerService.
     */
    private fun requestScreeningRole() {
        // With no RoleManager there is nothing to ask for, so the app simply starts without the
        // role.
        val roleManager = getSystemService(RoleManager::class.java) ?: return
        // Asks only on devices that offer the role and only while this app lacks it, so a user who
        // granted it is not asked again.
        if (roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) &&
            !roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
        ) {
            @Suppress("DEPRECATION")
            startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), REQUEST_SCREENING_ROLE)
        }
    }

    companion object {
        private const val REQUEST_SCREENING_ROLE = 1
    }
}
