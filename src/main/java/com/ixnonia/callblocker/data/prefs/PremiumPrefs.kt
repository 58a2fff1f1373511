/*
 * Keeps four on/off settings (premium status and three blocking options) in the app's Preferences
 * DataStore, reached through context.dataStore. Each setting has a Flow reader and a suspend
 * writer. A reader maps every full preferences snapshot to its one key, so it re-emits when any
 * key changes, and an unset key reads as false. A writer runs an atomic DataStore edit, and the
 * new snapshot then reaches every observer.
 */
package com.ixnonia.callblocker.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

object PremiumPrefs {
    /**
     * These strings are the stored key names, so renaming one makes the saved value read as unset,
     * which means false.
     */
    private val PREMIUM_KEY = booleanPreferencesKey("premium_status")
    private val BLOCK_UNKNOWN_KEY = booleanPreferencesKey("block_unknown")
    private val BLOCK_HIDDEN_KEY = booleanPreferencesKey("block_hidden")
    private val BLOCK_TEMPLATE_KEY = booleanPreferencesKey("block_template")

    fun observeBlockUnknown(context: Context): Flow<Boolean> =
        context.dataStore.data.map { it[BLOCK_UNKNOWN_KEY] ?: false }

    suspend fun setBlockUnknown(context: Context, value: Boolean) =
        context.dataStore.edit { prefs ->
            prefs[BLOCK_UNKNOWN_KEY] = value
        }

    fun observeBlockHidden(context: Context): Flow<Boolean> =
        context.dataStore.data.map { it[BLOCK_HIDDEN_KEY] ?: false }

    suspend fun setBlockHidden(context: Context, value: Boolean) =
        context.dataStore.edit { prefs ->
            prefs[BLOCK_HIDDEN_KEY] = value
        }

    fun observeBlockTemplate(context: Context): Flow<Boolean> =
        context.dataStore.data.map { it[BLOCK_TEMPLATE_KEY] ?: false }

    suspend fun setBlockTemplate(context: Context, value: Boolean) =
        context.dataStore.edit { prefs ->
            prefs[BLOCK_TEMPLATE_KEY] = value
        }

    fun observePremium(context: Context): Flow<Boolean> =
        context.dataStore.data.map { prefs ->
            prefs[PREMIUM_KEY] ?: false
        }

    /**
     * Being an expression body, this returns the updated Preferences snapshot that edit produces
     * once the write is stored.
     */
    suspend fun setPremium(context: Context, value: Boolean) =
        context.dataStore.edit { prefs ->
            prefs[PREMIUM_KEY] = value
        }
}
