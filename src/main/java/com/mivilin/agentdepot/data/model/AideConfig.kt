/*
 * Groups three nullable string settings; any may be absent, so callers need fallbacks.
 */
package com.mivilin.agentdepot.data.model

data class AideConfig(val ussd_solde: String?, val numero_operateur: String?, val whatsapp_agent: String?)
