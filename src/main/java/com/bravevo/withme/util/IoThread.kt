package com.bravevo.withme.util

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One background thread, named [name], running tasks in order.
 */
class IoThread(private val name: String) {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, name).apply { isDaemon = true }
    }

    fun execute(task: Runnable) {
        executor.execute(task)
    }
}
