/*
 * Declares the app's Application subclass, which adds no behaviour of its own.
 */
package com.mivilin.agentdepot

import android.app.Application

class AgentDepotApp : Application()
