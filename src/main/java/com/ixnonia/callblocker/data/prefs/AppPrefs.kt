/*
 * Stores the onboarding-complete flag in the context's preferences DataStore; readers collect it
 * as a flow, and writers update it with a suspending edit.
 */
package com.ixnonia.callblocker.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

object AppPrefs {
    private val ONBOARDING_KEY = booleanPreferencesKey("onboarding_complete")

    /**
     * Emits false until the key has been written.
     */
    fun onboardingComplete(context: Context): Flow<Boolean> =
        context.dataStore.data.map { it[ONBOARDING_KEY] ?: false }

    suspend fun setOnboardingComplete(context: Context, value: Boolean): Preferences =
        context.dataStore.edit { it[ONBOARDING_KEY] = value }
}
