package com.mivilin.agentdepot.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Préférences de la session (SessionManager). */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session")
