/*
 * Carries two nullable values, an ok flag and an empreinte string, with no defaults.
 */
package com.mivilin.agentdepot.data.model

data class OkEmpreinte(val ok: Boolean?, val empreinte: String?)
