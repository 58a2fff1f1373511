/*
 * Drives the blacklist, add, edit and check screens through the Compose UI and confirms each
 * change against the DAO. Title counts assume the seeded data holds 800 numbers, with rows 1 and 2
 * among them. Each UI step is followed by a wait on text or on a stored row, so the assertions
 * read settled state.
 */
package com.ixnonia.callblocker

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.ixnonia.callblocker.data.entity.BlockedNumber
import com.ixnonia.callblocker.ui.AppNavigation
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NumbersTest : AppTest() {
    private val dao get() = db.blockedNumberDao()
    /**
     * Blocks on the suspend lookup; null means no row has that id.
     */
    private fun row(id: Long) = runBlocking { dao.getById(id) }

    @Test
    fun blacklistListsTheSeedAndSwitchesDeletesAndOpensRows() {
        openFromDashboard("Blacklist", "Blacklist (800)")
        compose.onNodeWithText("Portfolio Recovery").assertExists()
        compose.onNodeWithContentDescription("Active +12055381807").performClick()
        // Polls the stored row so the assertion below runs only after the switch's change is
        // visible.
        waitFor { row(1)?.isActive == false }
        assertFalse(row(1)!!.isActive)

        compose.onNodeWithContentDescription("Delete +12055381807").performClick()
        // The title count drops from 800 to 799 once the delete is applied.
        waitForText("Blacklist (799)")
        assertNull(row(1))

        compose.onNodeWithText("+14802679536").performClick()
        waitForText("Edit number")
        compose.onNodeWithText("+14802679536").assertExists()
    }

    @Test
    fun addedNumberShowsInTheBlacklistAndBlocks() {
        openFromDashboard("Add number", "Label")
        compose.onNodeWithText("Phone number").performTextInput("+15550001111")
        compose.onNodeWithText("Label").performTextInput("Test caller")
        compose.onNodeWithText("Save").performClick()
        waitForText("Blocked today: 0")
        compose.onNodeWithText("Blacklist").performClick()
        waitForText("Blacklist (801)")
        // Scrolls to index 800, the last of 801 rows, where the added number is expected.
        compose.onNode(hasScrollAction()).performScrollToIndex(800)
        waitForText("+15550001111")
        compose.onNodeWithText("Test caller").assertExists()
        assertEquals("Test caller", runBlocking { dao.getByPhone("+15550001111") }?.label)
    }

    @Test
    fun editSavesPhoneAndLabel() {
        openFromDashboard("Blacklist", "Blacklist (800)")
        compose.onNodeWithText("+14802679536").performClick()
        waitForText("Edit number")
        // The label field is found by row 2's seeded label, and its whole text is replaced.
        compose.onNodeWithText("Spam").performTextReplacement("Known scammer")
        compose.onNodeWithText("Save").performClick()
        waitForText("Known scammer")
        // Comparing the whole entity also checks that the id, phone and active flag are unchanged.
        assertEquals(BlockedNumber(2, "+14802679536", "Known scammer", true), row(2))
    }

    @Test
    fun editOfAnIdThatIsNotANumberOrNoRowShowsAMessage() {
        // The test sets its own content to get hold of the NavHostController, so it can navigate
        // to routes that no button leads to.
        var navController: NavHostController? = null
        val scenario = launchApp()
        scenario.onActivity { activity ->
            activity.setContent {
                navController = rememberNavController()
                AppNavigation(navController, showOnboarding = false)
            }
        }
        compose.waitUntil { navController != null }
        // One id is not numeric and one has no row; both must show the same message and no Save
        // button.
        listOf("EditNumber/12a", "EditNumber/9999").forEach { route ->
            scenario.onActivity { navController!!.navigate(route) }
            waitForText("This number is not in the blacklist.")
            // The route argument stays a raw string, so for "EditNumber/12a" it is "12a".
            assertEquals(route.substringAfter('/'), navController!!.currentBackStackEntry?.arguments?.getString("id"))
            compose.onNodeWithText("Save").assertDoesNotExist()
        }
    }

    @Test
    fun checkReportsBlockedWithLabelNotOnListAndSwitchedOff() {
        openFromDashboard("Check number", "Check")
        compose.onNodeWithText("Phone number").performTextInput("+12055381807")
        compose.onNodeWithText("Check").performClick()
        waitForText("Blocked: +12055381807 (Portfolio Recovery)")

        // The field is found by the number typed before.
        compose.onNodeWithText("+12055381807").performTextReplacement("+15550009999")
        compose.onNodeWithText("Check").performClick()
        waitForText("Not blocked: +15550009999 is not on the blacklist")

        // Switches row 1 off directly in the database; checking its number must then report it as
        // not blocked. Only the start of the message is matched.
        runBlocking { dao.update(dao.getById(1)!!.copy(isActive = false)) }
        compose.onNodeWithText("+15550009999").performTextReplacement("+12055381807")
        compose.onNodeWithText("Check").performClick()
        waitForText("Not blocked: +12055381807", substring = true)
    }
}
