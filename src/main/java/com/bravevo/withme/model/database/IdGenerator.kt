/*
 * Builds ids as the second offset shifted left 6 bits plus a per-second counter; for example,
 * offset 100 gives 6400 to 6463.
 */
package com.bravevo.withme.model.database

class IdGenerator {

    companion object {
        private var lastSecond = 0

        private var counter = 0

        private var bitShift = 6

        fun nextId(): Long {
            while (true) {
                val curSecond = (System.currentTimeMillis() / 1000).toInt()
                if (curSecond != lastSecond) {
                    lastSecond = curSecond
                    counter = 0
                }
                // After 64 ids in one second, it sleeps 10 ms and retries until the second
                // changes.
                if (counter < 1 shl bitShift) {
                    val baseNum = (lastSecond - 1546272000).toLong() shl bitShift
                    return baseNum + counter++
                }
                Thread.sleep(10)
            }
        }
    }
}
