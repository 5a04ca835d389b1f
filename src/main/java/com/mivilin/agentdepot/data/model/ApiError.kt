/*
 * Pairs two nullable strings, error and message, either of which may be null.
 */
package com.mivilin.agentdepot.data.model

data class ApiError(val error: String?, val message: String?)
