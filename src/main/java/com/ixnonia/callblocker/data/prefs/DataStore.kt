package com.ixnonia.callblocker.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * One store for AppPrefs and PremiumPrefs.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
