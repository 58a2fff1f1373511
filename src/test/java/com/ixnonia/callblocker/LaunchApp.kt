/*
 * Runs the app under Robolectric with native graphics, so its first screen can be read as text and
 * also drawn to an image.
 */
package com.ixnonia.callblocker

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (mvn test -Dtest=LaunchApp), not part of the test suite: opens
 * MainActivity from the launcher intent, prints the texts of its first screen and writes
 * target/launch.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp : AppTest() {
    @Test
    fun launch() {
        val scenario = launchApp()
        waitForText("Next")
        // Moves the Compose test clock ahead 2,000 ms before reading, so the capture reflects that
        // much elapsed UI time.
        compose.mainClock.advanceTimeBy(2_000)
        // Reads the unmerged tree so each text node is printed on its own; the Text property holds
        // a list, hence flatMap.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println("SCREEN: ${it.text}") }
        scenario.onActivity { activity ->
            File("target/launch.png").outputStream().use {
                // PNG is lossless, so the quality of 100 has no effect; the path is relative to
                // the working directory.
                activity.window.decorView.rootView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
        println("Screenshot: target/launch.png")
    }
}
