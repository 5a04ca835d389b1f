/*
 * Wraps a list of integer ids into a single request object.
 */
package com.mivilin.agentdepot.data.model

data class AckRequest(val ids: List<Int>)
