/*
 * Shows a three-slide onboarding pager with looping Lottie animations, a dot indicator and
 * Skip/Next buttons, and finishes by saving an onboarding flag and moving to the dashboard. The
 * slides list sets the page count, each page's content, the number of dots and the last index that
 * the buttons compare against. The pager's state is shared state: the slide fade, the active dot,
 * whether Skip shows, and the Next label and action all read its current page. Both buttons cast
 * the composition's context to Activity for haptics, so this screen has to be hosted directly in
 * an Activity.
 */
package com.ixnonia.callblocker.ui.screens

import android.app.Activity
import android.content.Context
import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.ixnonia.callblocker.R
import com.ixnonia.callblocker.data.prefs.AppPrefs
import com.ixnonia.callblocker.ui.Screens
import kotlin.math.abs
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun OnboardingScreen(navController: NavController) {
    val context = LocalContext.current
    val scope   = rememberCoroutineScope()

    // Each entry pairs a raw Lottie resource with a title and description, and the pager's page
    // index selects one; adding an entry adds a page, a dot and a step before "Get Started".
    val slides = listOf(
        OnboardingSlide(R.raw.onboard_anim1, "Spam Blocking",    "Automatically block unwanted calls and SMS"),
        OnboardingSlide(R.raw.onboard_anim2, "Fraud Protection", "Identify and block suspicious numbers"),
        OnboardingSlide(R.raw.onboard_anim3, "Smart Filters",    "Customize filtering based on your preferences")
    )

    // The page count is read through a lambda, so the pager asks slides.size for it, which is 3
    // here.
    val pagerState = rememberPagerState(pageCount = { slides.size })

    // The gradient's endY is in pixels, so on screens taller than 1200px the lower part keeps the
    // second container colour.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        MaterialTheme.colorScheme.primaryContainer,
                        MaterialTheme.colorScheme.secondaryContainer
                    ),
                    startY = 0f,
                    endY = 1200f
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(50.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(40.dp))

            // weight(1f) gives the pager whatever height is left after the fixed spacers, dots and
            // button row, so those never get pushed off screen.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.weight(1f)
            ) { page ->
                val slide  = slides[page]
                // This is the signed distance of this page from the settled position, and it
                // drives the fade and slide below; for example, with currentPage 0, fraction 0.5
                // and page 1 it is (0 - 1) + 0.5 = -0.5.
                val offset = (pagerState.currentPage - page) + pagerState.currentPageOffsetFraction

                Column(
                    modifier = Modifier
                        .graphicsLayer {
                            // The settled page (offset 0) is fully opaque and a page one full step
                            // away is at 0.5, so with offset -0.5 the alpha is 1 - 0.25 = 0.75 and
                            // translationX is -50 pixels, since graphicsLayer works in pixels.
                            alpha        = 1f - abs(offset) / 2f
                            translationX = offset * 100
                        }
                        .fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The composition is null until the raw resource has loaded, and until then
                    // LottieAnimation draws nothing in its 250dp box; each page loads and loops
                    // its own animation.
                    val composition by rememberLottieComposition(LottieCompositionSpec.RawRes(slide.lottieRes))
                    val progress    by animateLottieCompositionAsState(
                        composition,
                        iterations = LottieConstants.IterateForever
                    )

                    LottieAnimation(
                        composition = composition,
                        progress    = { progress },
                        modifier    = Modifier.size(250.dp),
                        contentScale = ContentScale.Fit
                    )

                    Spacer(Modifier.height(32.dp))

                    Text(
                        text      = slide.title,
                        style     = MaterialTheme.typography.headlineLarge.copy(
                            color      = MaterialTheme.colorScheme.onPrimaryContainer,
                            fontWeight = FontWeight.Bold
                        ),
                        textAlign = TextAlign.Center,
                        modifier  = Modifier.fillMaxWidth(0.8f)
                    )

                    Spacer(Modifier.height(16.dp))

                    Text(
                        text      = slide.description,
                        style     = MaterialTheme.typography.bodyLarge.copy(
                            color      = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.8f),
                            lineHeight = 24.sp
                        ),
                        textAlign = TextAlign.Center,
                        modifier  = Modifier.fillMaxWidth(0.8f)
                    )
                }
            }

            Spacer(Modifier.height(24.dp))

            DotsIndicator(
                count         = slides.size,
                currentPage   = pagerState.currentPage,
                activeColor   = MaterialTheme.colorScheme.primary,
                inactiveColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)
            )

            Spacer(Modifier.height(32.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Skip shows on every slide except the last, so on page 2 of 3 only "Get Started"
                // can end onboarding.
                if (pagerState.currentPage < slides.lastIndex) {
                    // Keying remember on context, scope and navController rebuilds the handler
                    // only when one of those changes, not on every page change.
                    val onSkip: () -> Unit = remember(context, scope, navController) {
                        {
                            triggerHaptic(context as Activity)
                            // completeOnboarding is a suspend function, so it runs in the
                            // composition's coroutine scope, which is cancelled if the screen
                            // leaves composition.
                            scope.launch { completeOnboarding(navController, context) }
                        }
                    }
                    val interactionSource = remember { MutableInteractionSource() }
                    TextButton(
                        onClick = onSkip,
                        modifier = Modifier
                            .clip(CircleShape)
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null
                            ) { }
                    ) {
                        Text(text = "Skip", color = MaterialTheme.colorScheme.onPrimaryContainer, fontSize = 16.sp)
                    }
                } else {
                    // On the last slide this placeholder takes the left slot, so SpaceBetween
                    // still pushes the main button to the right edge instead of centring it alone.
                    Spacer(Modifier.width(1.dp))
                }

                // The page is read when the button is clicked, not when the lambda is built, so
                // the remembered lambda still sees the live page: clicking on page 0 scrolls to
                // page 1 over 600 ms, and clicking on page 2 completes onboarding.
                val onNext: () -> Unit = remember(context, pagerState, slides, scope, navController) {
                    {
                        triggerHaptic(context as Activity)
                        if (pagerState.currentPage == slides.lastIndex) {
                            scope.launch { completeOnboarding(navController, context) }
                        } else {
                            scope.launch {
                                pagerState.animateScrollToPage(
                                    page = pagerState.currentPage + 1,
                                    animationSpec = tween(durationMillis = 600)
                                )
                            }
                        }
                    }
                }

                Button(
                    onClick  = onNext,
                    modifier = Modifier.shadow(8.dp, CircleShape).clip(CircleShape),
                    colors   = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor   = MaterialTheme.colorScheme.onPrimary
                    )
                ) {
                    // The label uses the same last-index test as onNext, so the button reads "Get
                    // Started" exactly when clicking it finishes onboarding.
                    val nextText = if (pagerState.currentPage == slides.lastIndex) "Get Started" else "Next"
                    Text(text = nextText, modifier = Modifier.padding(horizontal = 24.dp, vertical = 0.dp), fontSize = 16.sp)
                }
            }

            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Draws one circle per page index, with the current one at 12dp and the rest at 8dp, and animates
 * size changes over 300 ms; for count 3 and currentPage 1 the sizes are 8, 12 and 8dp.
 */
@Composable
fun DotsIndicator(count: Int, currentPage: Int, activeColor: Color, inactiveColor: Color) {
    Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // Each dot keeps its own animated size, so when the page changes the old dot shrinks while
        // the new one grows.
        repeat(count) { idx ->
            val dotSize by animateFloatAsState(
                targetValue   = if (idx == currentPage) 12f else 8f,
                animationSpec = tween(durationMillis = 300)
            )
            Box(
                modifier = Modifier
                    .size(dotSize.dp)
                    .background(if (idx == currentPage) activeColor else inactiveColor, CircleShape)
                    .padding(4.dp)
            )
            // Spacers go only between dots, so three dots get two 8dp gaps and the row stays
            // centred with no trailing gap.
            if (idx != count - 1) Spacer(Modifier.width(8.dp))
        }
    }
}

/**
 * Plays the confirm haptic through the window's decor view, so it needs an Activity rather than
 * any Context.
 */
private fun triggerHaptic(activity: Activity) {
    activity.window.decorView.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
}

/**
 * Saves the completion flag first and only then navigates, so the flag is written before the
 * dashboard appears.
 */
private suspend fun completeOnboarding(navController: NavController, context: Context) {
    AppPrefs.setOnboardingComplete(context, true)
    // popUpTo with inclusive removes the onboarding destination itself from the back stack, so
    // pressing Back on the dashboard does not return to these slides.
    navController.navigate(Screens.Dashboard.name) { popUpTo(Screens.Onboarding.name) { inclusive = true } }
}
