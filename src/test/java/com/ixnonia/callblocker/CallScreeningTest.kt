/*
 * Drives CallBlockerService through the same binder interface the system uses, then checks what it
 * rejects, what it logs and what Dashboard counts. Each call goes through rejects, which also
 * checks the manifest entry and that reject and disallow agree. The tests rely on a database whose
 * first blacklist row holds the number they expect to be rejected, and on an empty log after
 * freshInstall.
 */
package com.ixnonia.callblocker

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.CallScreeningService.ParcelableCallResponse
import android.telecom.ParcelableCall
import com.android.internal.telecom.ICallScreeningAdapter
import com.android.internal.telecom.ICallScreeningService
import com.ixnonia.callblocker.data.prefs.PremiumPrefs
import com.ixnonia.callblocker.service.BootReceiver
import com.ixnonia.callblocker.service.CallBlockerService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallScreeningTest : AppTest() {
    /** Binds the service and screens one incoming call as the system does; true when rejected. */
    private fun rejects(number: String?): Boolean {
        val intent = Intent(CallScreeningService.SERVICE_INTERFACE).setPackage(context.packageName)
        // single fails when this package declares no screening service or more than one.
        val registered = context.packageManager.queryIntentServices(intent, 0).single().serviceInfo
        assertEquals(CallBlockerService::class.java.name, registered.name)
        // The manifest must guard the service with BIND_SCREENING_SERVICE, as the system requires.
        assertEquals(Manifest.permission.BIND_SCREENING_SERVICE, registered.permission)

        // A new service instance for every call screened.
        val binder = Robolectric.setupService(CallBlockerService::class.java).onBind(intent)
        var response: ParcelableCallResponse? = null
        // Records the response the service sends back through the adapter.
        val adapter = object : ICallScreeningAdapter.Stub() {
            override fun onScreeningResponse(callId: String, component: ComponentName, r: ParcelableCallResponse) {
                response = r
            }
        }
        // A null number gives a call with no handle, the hidden or unknown caller case.
        val call = ParcelableCall.ParcelableCallBuilder()
            .setId("call")
            .setState(Call.STATE_RINGING)
            .setHandle(number?.let { Uri.fromParts("tel", it, null) })
            .setCallDirection(Call.Details.DIRECTION_INCOMING)
            .setCannedSmsResponses(emptyList())
            .setChildCallIds(emptyList())
            .setConferenceableCallIds(emptyList())
            .createParcelableCall()
        // Goes through the AIDL stub, as the system's binder would.
        ICallScreeningService.Stub.asInterface(binder).screenCall(adapter, call)
        // The service answers asynchronously, so the test waits for the adapter to be called.
        waitFor { response != null }
        return response!!.run {
            // The service must always set reject and disallow together.
            assertEquals(shouldRejectCall(), shouldDisallowCall())
            shouldRejectCall()
        }
    }

    private fun loggedEvents(): List<Pair<String, String?>> =
        db.openHelper.readableDatabase.query("SELECT phoneNumber, reason FROM call_block_events ORDER BY id").use {
            generateSequence { if (it.moveToNext()) it.getString(0) to it.getString(1) else null }.toList()
        }

    @Test
    fun blacklistedCallIsRejectedLoggedAndCountedOnDashboard() {
        assertTrue(rejects("+12055381807"))
        assertEquals(false, rejects("+15550000000"))
        // Only the rejected call is logged, with the label of its blacklist row as the reason.
        assertEquals(listOf("+12055381807" to "Portfolio Recovery"), loggedEvents())

        launchDashboard()
        // Dashboard's today count includes that single logged call.
        waitForText("Blocked today: 1")
    }

    @Test
    fun settingsAndTheActiveFlagDecideWhatIsRejected() {
        // With default settings a call without a number is allowed.
        assertEquals(false, rejects(null))
        runBlocking { PremiumPrefs.setBlockUnknown(context, true) }
        // blockUnknown alone rejects a call with no number.
        assertTrue(rejects(null))
        runBlocking { PremiumPrefs.setBlockUnknown(context, false); PremiumPrefs.setBlockHidden(context, true) }
        // With blockUnknown off, blockHidden alone also rejects it, and it is logged under a
        // different reason.
        assertTrue(rejects(null))

        // A +1900 number passes until template blocking is switched on.
        assertEquals(false, rejects("+19005550100"))
        runBlocking { PremiumPrefs.setBlockTemplate(context, true) }
        assertTrue(rejects("+19005550100"))

        val dao = db.blockedNumberDao()
        // Switching the first row off lets its number through, and nothing is logged for it.
        runBlocking { dao.update(dao.getById(1)!!.copy(isActive = false)) }
        assertEquals(false, rejects("+12055381807"))

        // Only the three rejected calls are logged, in order; calls with no number are logged with
        // an empty string, each under the reason the service gave.
        assertEquals(
            listOf("" to "Неизвестный номер", "" to "Скрытый номер", "+19005550100" to "Спам по шаблону"),
            loggedEvents()
        )
    }

    @Test
    fun bootReceiverIsRegisteredForBootCompleted() {
        val intent = Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName)
        // single fails unless exactly one receiver in this package handles BOOT_COMPLETED.
        val receiver = context.packageManager.queryBroadcastReceivers(intent, 0).single().activityInfo
        assertEquals(BootReceiver::class.java.name, receiver.name)
        val requested = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        // The receiver is only delivered the broadcast if the app requests RECEIVE_BOOT_COMPLETED.
        assertTrue(Manifest.permission.RECEIVE_BOOT_COMPLETED in requested!!)
    }
}
