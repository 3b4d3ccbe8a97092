/*
 * Wraps one Handler on the main looper so any thread can post Runnables or lambdas to run on the
 * UI thread. initHandler must run before any post, because reading the lateinit INSTANCE earlier
 * throws.
 */
package com.bravevo.withme.common

import android.os.Handler
import android.os.Looper

object MainThreadDispatcher {

  class HandlerHolder {
    companion object {
      lateinit var INSTANCE: Handler
    }
  }

  fun initHandler() {
    HandlerHolder.INSTANCE = Handler(Looper.getMainLooper())
  }

  val handler: Handler
    get() = HandlerHolder.INSTANCE

  fun postFunction(code: () -> Unit) {
    handler.post(FunctionRunnable(code))
  }

  fun post(runnable: Runnable) {
    handler.post(runnable)
  }

  fun postDelayed(runnable: Runnable, delayMillis: Long) {
    handler.postDelayed(runnable, delayMillis)
  }


  private class FunctionRunnable(private val code: () -> Unit) : Runnable {
    override fun run() {
      code()
    }
  }

}
