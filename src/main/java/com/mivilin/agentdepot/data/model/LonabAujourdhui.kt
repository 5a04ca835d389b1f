/*
 * Maps string category keys to LonabCategorie entries, all under a single date string.
 */
package com.mivilin.agentdepot.data.model

data class LonabAujourdhui(
    val date: String,
    val categories: Map<String, LonabCategorie>
)
