/*
 * Provides the process-wide preferences DataStore named settings, which AppContainer hands to
 * SettingsStore.
 */
package io.ellelio.pegel

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
