/*
 * Builds fixed thread pools whose threads are daemons, so they do not keep the JVM alive.
 */
package app.sdk.core.base.util.concurrent.executor

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

object ThreadUtils {
    /** A pool of n daemon threads named name-1, name-2, ... */
    fun createFixedPool(n: Int, name: String): ExecutorService {
        // The counter is per pool, so numbering starts at 1 for each pool created.
        val count = AtomicInteger()
        return Executors.newFixedThreadPool(n) { runnable ->
            Thread(runnable, "$name-${count.incrementAndGet()}").apply { isDaemon = true }
        }
    }
}
