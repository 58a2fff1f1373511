/*
 * Builds the app's navigation graph, routing each Screens name to its screen, passing every screen
 * the shared controller so screens can navigate among themselves, and parsing a numeric id from
 * the edit route.
 */
package com.ixnonia.callblocker.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.ixnonia.callblocker.ui.screens.AddNumberScreen
import com.ixnonia.callblocker.ui.screens.BlacklistScreen
import com.ixnonia.callblocker.ui.screens.CheckNumberScreen
import com.ixnonia.callblocker.ui.screens.DashboardScreen
import com.ixnonia.callblocker.ui.screens.EditNumberScreen
import com.ixnonia.callblocker.ui.screens.OnboardingScreen
import com.ixnonia.callblocker.ui.screens.SettingsScreen
import com.ixnonia.callblocker.ui.screens.SubscriptionScreen

@Composable
fun AppNavigation(
    navController: NavHostController,
    showOnboarding: Boolean
) {
    // Routes are the enum names, so renaming a Screens entry changes its route, and every navigate
    // call must build the same string.
    NavHost(
        navController = navController,
        startDestination = if (showOnboarding) Screens.Onboarding.name else Screens.Dashboard.name
    ) {
        composable(Screens.Onboarding.name) { OnboardingScreen(navController) }
        composable(Screens.Dashboard.name) { DashboardScreen(navController) }
        composable(Screens.Blacklist.name) { BlacklistScreen(navController) }
        composable(Screens.AddNumber.name) { AddNumberScreen(navController) }
        composable(Screens.CheckNumber.name) { CheckNumberScreen(navController) }
        composable(Screens.Subscription.name) { SubscriptionScreen(navController) }
        composable(Screens.Settings.name) { SettingsScreen(navController) }

        // Dynamic routes
        composable("${Screens.EditNumber.name}/{id}") { backStackEntry ->
            val id = backStackEntry.arguments?.getString("id")?.toLongOrNull()
            // A missing or non-numeric id segment, such as EditNumber/abc, reaches the screen as
            // null instead of failing here.
            EditNumberScreen(navController, id)
        }
    }
}
