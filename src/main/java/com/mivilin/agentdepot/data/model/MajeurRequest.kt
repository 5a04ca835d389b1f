/*
 * Holds a single non-null confirme Boolean, the only value this request carries.
 */
package com.mivilin.agentdepot.data.model

data class MajeurRequest(val confirme: Boolean)
