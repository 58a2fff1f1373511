package com.ixnonia.callblocker.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

@Composable
fun AppNavigation(
    navController: NavHostController,
    showOnboarding: Boolean
) {
    // The start screen follows showOnboarding: Onboarding when true, otherwise Dashboard.
    NavHost(
        navController = navController,
        startDestination = if (showOnboarding) Screens.Onboarding.name else Screens.Dashboard.name
    ) {
        // Each route is the bare enum name, such as "Blacklist", so navigation calls must use that
        // same string.
        composable(Screens.Onboarding.name) { com.ixnonia.callblocker.ui.screens.OnboardingScreen(navController) }
        composable(Screens.Dashboard.name) { com.ixnonia.callblocker.ui.screens.DashboardScreen(navController) }
        composable(Screens.Blacklist.name) { com.ixnonia.callblocker.ui.screens.BlacklistScreen(navController) }
        composable(Screens.AddNumber.name) { com.ixnonia.callblocker.ui.screens.AddNumberScreen(navController) }
        composable(Screens.CheckNumber.name) { com.ixnonia.callblocker.ui.screens.CheckNumberScreen(navController) }
        composable(Screens.Subscription.name) { com.ixnonia.callblocker.ui.screens.SubscriptionScreen(navController) }
        composable(Screens.Settings.name) { com.ixnonia.callblocker.ui.screens.SettingsScreen(navController) }

        // Dynamic routes
        composable("${Screens.EditNumber.name}/{id}") { backStackEntry ->
            val id = backStackEntry.arguments?.getString("id")?.toLongOrNull()
            // id is null when the segment is not a whole number within Long range, such as "12a";
            // EditNumberScreen then receives null.
            com.ixnonia.callblocker.ui.screens.EditNumberScreen(navController, id)
        }
    }
}
