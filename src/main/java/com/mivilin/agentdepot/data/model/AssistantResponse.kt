/*
 * Holds two nullable strings, intention and reponse, either of which may come back null.
 */
package com.mivilin.agentdepot.data.model

data class AssistantResponse(val intention: String?, val reponse: String?)
