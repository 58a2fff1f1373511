/*
 * Base for Robolectric tests that drive the real app: a fresh database and DataStore for each
 * test, launch through the launcher intent, waits on text or conditions, and cleanup of launched
 * activities. Rule order matters: applyLastWrites (order 0) wraps the compose rule (order 1), so
 * its finally block runs after Compose has torn the screens down. Helpers build on one another:
 * openFromDashboard uses launchDashboard, which uses launchApp.
 */
package com.ixnonia.callblocker

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixnonia.callblocker.data.db.CallBlockerDatabase
import com.ixnonia.callblocker.data.prefs.AppPrefs
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * Starts MainActivity as the launcher does, on a fresh install: the database and DataStore
 * singletons outlive a Robolectric test, so they are dropped before each one.
 */
abstract class AppTest {
    // A standard dispatcher resumes screen coroutines on the main thread, as the app's own
    // dispatcher does; the default unconfined one resumes them on DataStore's thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    /**
     * Tearing the screens down writes Compose state after the test; unless that is applied now,
     * Robolectric drops the queued apply and Compose never idles again in this JVM.
     */
    @get:Rule(order = 0)
    val applyLastWrites = TestRule { base, _ ->
        object : Statement() {
            // try/finally applies the last writes even when the test fails.
            override fun evaluate() = try {
                base.evaluate()
            } finally {
                Snapshot.sendApplyNotifications()
                // Idling the main looper runs the apply queued by sendApplyNotifications.
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
    }

    /**
     * A getter, so every access asks for the application context again.
     */
    val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so the first access after freshInstall builds a new database instance.
     */
    val db: CallBlockerDatabase get() = CallBlockerDatabase.getInstance(context)

    @Before
    fun freshInstall() {
        // Closes any open instance and clears the private static INSTANCE field through
        // reflection, so getInstance builds a new one.
        CallBlockerDatabase::class.java.getDeclaredField("INSTANCE").run {
            isAccessible = true
            (get(null) as CallBlockerDatabase?)?.close()
            set(null, null)
        }
        // The top-level dataStore property lives in the DataStoreKt class; its delegate caches the
        // store in its own INSTANCE field, and clearing it makes the next access create a new
        // store.
        val delegate = Class.forName("com.ixnonia.callblocker.data.prefs.DataStoreKt")
            .getDeclaredField("dataStore\$delegate").run { isAccessible = true; get(null) }
        delegate.javaClass.getDeclaredField("INSTANCE").run { isAccessible = true; set(delegate, null) }
    }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /**
     * Uses the manifest's launcher intent, so the activity a user would open is started; !! fails
     * the test if none is declared.
     */
    fun launchApp(): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
            .also { scenarios += it }

    /** Launches with onboarding done, so Dashboard opens. */
    fun launchDashboard(): ActivityScenario<MainActivity> {
        // Written before launch, so MainActivity's first read of the flag sees true.
        runBlocking { AppPrefs.setOnboardingComplete(context, true) }
        return launchApp()
    }

    /** Opens a screen through its Dashboard button and waits until it shows [shown]. */
    fun openFromDashboard(button: String, shown: String): ActivityScenario<MainActivity> =
        launchDashboard().also {
            // The first stats line showing means Dashboard is up and its buttons exist.
            waitForText("Blocked today: 0")
            compose.onNodeWithText(button).performClick()
            waitForText(shown)
        }

    fun pressBack(scenario: ActivityScenario<MainActivity>) =
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @After
    fun closeApp() = scenarios.forEach { it.close() }

    /** Waits with the main looper running, for work that no screen shows. */
    fun waitFor(condition: () -> Boolean) {
        // Five-second deadline; on timeout it returns without failing, leaving the caller's
        // assertion to fail.
        val end = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < end) {
            // Running the main looper lets queued main-thread work such as service callbacks run.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * waitUntil throws once ten seconds pass without a match.
     */
    fun waitForNode(matcher: SemanticsMatcher) = compose.waitUntil(10_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * With substring false the whole text must match, so "Blocked today: 1" does not match
     * "Blocked today: 10".
     */
    fun waitForText(text: String, substring: Boolean = false) = waitForNode(hasText(text, substring))
}
