/*
 * Holds the Application set by init, which must be called before app is read, plus one lazily
 * created IoThread.
 */
package com.bravevo.withme

import android.app.Application
import com.bravevo.withme.util.IoThread

object AppContext {
  lateinit var app: Application
    private set

  val ioThreadLazy = lazy {
    IoThread("ioThread")
  }

  fun init(application: Application) {
    app = application
  }
}
