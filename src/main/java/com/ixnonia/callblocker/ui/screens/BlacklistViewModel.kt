/*
 * Exposes the blocked-number list as a StateFlow and passes add, remove and active-flag changes to
 * the DAO in viewModelScope coroutines. Writes are not awaited, so their effect reaches the UI
 * only through what getAll emits next.
 */
package com.ixnonia.callblocker.ui.screens

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonia.callblocker.data.db.CallBlockerDatabase
import com.ixnonia.callblocker.data.entity.BlockedNumber
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class BlacklistViewModel(context: Context) : ViewModel() {

    private val dao = CallBlockerDatabase.getInstance(context).blockedNumberDao()

    /**
     * Starts as an empty list until the DAO flow emits, and keeps collecting for five seconds
     * after the last collector leaves, so a brief rotation does not restart the query.
     */
    val blacklist: StateFlow<List<BlockedNumber>> = dao.getAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun addNumber(phone: String, label: String = "") {
        viewModelScope.launch {
            dao.insert(BlockedNumber(phoneNumber = phone, label = label))
        }
    }

    fun removeNumber(number: BlockedNumber) {
        viewModelScope.launch { dao.delete(number) }
    }

    fun toggleActive(number: BlockedNumber, isActive: Boolean) {
        // Only isActive differs in the row sent to update; the caller's instance is left
        // unchanged.
        viewModelScope.launch { dao.update(number.copy(isActive = isActive)) }
    }
}
