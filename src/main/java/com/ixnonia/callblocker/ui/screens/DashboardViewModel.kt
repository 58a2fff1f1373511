/*
 * Gathers dashboard state: a premium flag observed from preferences, an in-memory blocking switch,
 * and counts of blocked-call events since the start of today, this week and this month. The counts
 * are read once when the ViewModel is built and again only when refreshStats is called, so they do
 * not follow new events by themselves.
 */
package com.ixnonia.callblocker.ui.screens

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonia.callblocker.data.db.CallBlockerDatabase
import com.ixnonia.callblocker.data.prefs.PremiumPrefs
import java.util.Calendar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DashboardViewModel(context: Context) : ViewModel() {

    private val blockedNumberDao = CallBlockerDatabase.getInstance(context).blockedNumberDao()
    private val eventDao = CallBlockerDatabase.getInstance(context).callBlockEventDao()

    /**
     * Lives only in this ViewModel, so a new instance starts at true whatever was chosen before.
     */
    private val _blockingEnabled = MutableStateFlow(true)
    val blockingEnabled: StateFlow<Boolean> = _blockingEnabled

    /**
     * Reads false until preferences emit, and stops observing five seconds after the last
     * collector leaves.
     */
    val isPremium: StateFlow<Boolean> = PremiumPrefs.observePremium(context)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    private val _callStats = MutableStateFlow(Triple(0, 0, 0)) // today, week, month
    val callStats: StateFlow<Triple<Int, Int, Int>> = _callStats

    init {
        refreshStats()
    }

    fun refreshStats() {
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            val cal = Calendar.getInstance().apply { timeInMillis = now }

            cal.apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
            val todayStart = cal.timeInMillis

            cal.timeInMillis = now
            // Setting DAY_OF_WEEK to the locale's first day moves back within the current week: on
            // a Wednesday at 14:30 with a Sunday start, this gives the previous Sunday at 00:00.
            cal.apply { set(Calendar.DAY_OF_WEEK, cal.firstDayOfWeek); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
            val weekStart = cal.timeInMillis

            cal.timeInMillis = now
            cal.apply { set(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
            val monthStart = cal.timeInMillis

            val today = eventDao.countSince(todayStart)
            val week = eventDao.countSince(weekStart)
            val month = eventDao.countSince(monthStart)
            _callStats.value = Triple(today, week, month)
        }
    }

    fun toggleBlock(enabled: Boolean) {
        _blockingEnabled.value = enabled
    }
}
