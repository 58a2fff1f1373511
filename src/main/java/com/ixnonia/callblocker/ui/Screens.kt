package com.ixnonia.callblocker.ui

/**
 * Constant names double as route strings, so renaming one changes its route.
 */
enum class Screens {
    Onboarding,
    Dashboard,
    Blacklist,
    AddNumber,
    CheckNumber,
    Subscription,
    Settings,
    EditNumber // Hay que pasar ID
}
