/*
 * Exposes the theme mode and dynamic color flag as flows over the theme DataStore, and writes each
 * one with a suspend edit. Both readers turn a read failure into empty preferences, so collectors
 * get defaults instead of an error.
 */
package io.ellelio.pegel.ui.theme

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * Reads and writes the theme mode and the dynamic color flag in the theme
 * Preferences DataStore. Read errors fall back to empty preferences.
 */
object ThemeSettings {
    /**
     * Holds mode.name, which mode() passes back to ThemeMode.fromName, and that value is null
     * while unset.
     */
    private val THEME_MODE = stringPreferencesKey("theme_mode")
    private val DYNAMIC_COLOR = booleanPreferencesKey("dynamic_color")

    fun mode(context: Context): Flow<ThemeMode> =
        context.themeDataStore.data.catch { emit(emptyPreferences()) }
            .map { ThemeMode.fromName(it[THEME_MODE]) }

    suspend fun setMode(context: Context, mode: ThemeMode) {
        context.themeDataStore.edit { it[THEME_MODE] = mode.name }
    }

    /**
     * An absent key yields false, so dynamic color stays off until setDynamicColor stores a value.
     */
    fun dynamicColor(context: Context): Flow<Boolean> =
        context.themeDataStore.data.catch { emit(emptyPreferences()) }
            .map { it[DYNAMIC_COLOR] ?: false }

    suspend fun setDynamicColor(context: Context, enabled: Boolean) {
        context.themeDataStore.edit { it[DYNAMIC_COLOR] = enabled }
    }
}
