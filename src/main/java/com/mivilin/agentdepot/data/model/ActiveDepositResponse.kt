/*
 * Wraps one nullable DepositStatus, so readers must handle its absence.
 */
package com.mivilin.agentdepot.data.model

data class ActiveDepositResponse(val depot: DepositStatus?)
