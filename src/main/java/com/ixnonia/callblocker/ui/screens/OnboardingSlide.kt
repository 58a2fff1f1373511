/*
 * Holds one onboarding page: a Lottie resource id, title and description.
 */
package com.ixnonia.callblocker.ui.screens

data class OnboardingSlide(
    val lottieRes: Int,
    val title: String,
    val description: String
)
