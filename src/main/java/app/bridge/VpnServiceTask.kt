/*
 * Picks one job by kind: 0 returns the system connectivity manager, 1 builds a fresh
 * DnsTransport for the service, and any other value shuts the service's state down and
 * returns Unit. The shutdown clears retry and underlying-network state under both callback and
 * underlying locks. It then quits the detached handler thread outside those locks, clears start
 * flags and the pending config under the state lock, and finally quits the lifecycle thread.
 */
package app.bridge

import android.content.Context
import android.net.ConnectivityManager
import android.os.HandlerThread
import ru.daltarex.daltarex_flutter_app.DaltaRexVpnService

internal class VpnServiceTask(
    private val service: DaltaRexVpnService,
    private val kind: Int,
) : () -> Any {
    override fun invoke(): Any {
        return when (kind) {
            0 -> service.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            1 -> DnsTransport(service)
            else -> {
                // Tears down the underlying-network handler thread and clears the service state.
                val retiredUnderlyingThread: HandlerThread?
                synchronized(service.callbackLock) {
                    synchronized(service.underlyingLock) {
                        service.underlyingGeneration += 1L
                        service.retryAttempt = 0
                        service.retryWindowStart = 0L
                        service.pendingUnderlyingRetry?.let { retryCallback ->
                            service.underlyingHandler?.removeCallbacks(retryCallback)
                        }
                        service.pendingUnderlyingRetry = null
                        service.underlyingHandler = null
                        retiredUnderlyingThread = service.underlyingThread
                        service.underlyingThread = null
                    }
                }
                // The detached thread is quit only after both locks are released, so it never
                // stops while they are held; quitSafely still lets messages that are already due
                // run first.
                retiredUnderlyingThread?.quitSafely()
                synchronized(service.stateLock) {
                    service.restarting = false
                    service.startRequested = false
                    service.pendingConfig = null
                    // The identity check leaves a newer service registered in the static instance
                    // untouched.
                    if (DaltaRexVpnService.instance === service) DaltaRexVpnService.instance = null
                }
                service.lifecycleThread.quitSafely()
                Unit
            }
        }
    }
}
