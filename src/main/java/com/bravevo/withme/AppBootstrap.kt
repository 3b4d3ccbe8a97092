/*
 * Runs startup in a fixed order: the Application goes into AppContext before config, session and
 * proxy setup run.
 */
package com.bravevo.withme

import android.app.Application
import com.bravevo.withme.common.AppConfig
import com.bravevo.withme.common.MainThreadDispatcher
import com.ixrivex.IdolConnectProxy

object AppBootstrap {
    fun initialize(app: Application) {
        AppContext.init(app)
        MainThreadDispatcher.initHandler()
        AppConfig.loadReleaseFlag()
        UserSession.loadSession()
        IdolConnectProxy.init()
    }
}
