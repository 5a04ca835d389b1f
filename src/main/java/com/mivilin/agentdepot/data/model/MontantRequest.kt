/*
 * Wraps a single integer montant as an immutable value with data-class equality.
 */
package com.mivilin.agentdepot.data.model

data class MontantRequest(val montant: Int)
