/*
 * Screens each incoming call by reading three blocking preferences and the blocked-number table
 * synchronously, choosing at most one blocking reason, logging an event when blocked, then
 * answering.
 */
package com.ixnonia.callblocker.service

import android.telecom.Call
import android.telecom.CallScreeningService
import com.ixnonia.callblocker.data.db.CallBlockerDatabase
import com.ixnonia.callblocker.data.entity.CallBlockEvent
import com.ixnonia.callblocker.data.prefs.PremiumPrefs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class CallBlockerService : CallScreeningService() {
    override fun onScreenCall(callDetails: Call.Details) {
        val number = callDetails.handle?.schemeSpecificPart
        // Whitespace-only numbers count as unknown but not hidden; null or empty numbers count as
        // both.
        val unknown = number == null || number.isBlank()
        val hidden = number.isNullOrEmpty()
        var reason: String? = null
        var blocked = false

        // Holds the screening callback until the preference and database reads finish, since the
        // response below needs the final blocked value.
        runBlocking {
            val ctx = applicationContext
            val blockUnknown = PremiumPrefs.observeBlockUnknown(ctx).first()
            val blockHidden = PremiumPrefs.observeBlockHidden(ctx).first()
            val blockTemplate = PremiumPrefs.observeBlockTemplate(ctx).first()
            val db = CallBlockerDatabase.getInstance(ctx)
            val dao = db.blockedNumberDao()
            // The first matching branch wins, so a null number with both flags on is logged with
            // the unknown-number reason.
            when {
                unknown && blockUnknown -> { blocked = true; reason = "Неизвестный номер" }
                hidden && blockHidden -> { blocked = true; reason = "Скрытый номер" }
                // Only numbers starting with +1900 match the template rule; otherwise a stored
                // blocked number supplies its label as the reason.
                blockTemplate && number != null && number.startsWith("+1900") -> { blocked = true; reason = "Спам по шаблону" }
                else -> { val hit = dao.getByPhone(number ?: ""); if (hit != null) { blocked = true; reason = hit.label } }
            }
            if (blocked) {
                db.callBlockEventDao().insert(CallBlockEvent(phoneNumber = number ?: "", reason = reason, timestampMillis = System.currentTimeMillis()))
            }
        }

        val response = CallResponse.Builder()
            .setDisallowCall(blocked)
            .setRejectCall(blocked)
            .setSilenceCall(blocked)
            .build()
        respondToCall(callDetails, response)
    }
}
