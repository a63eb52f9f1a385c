/*
 * Serves libbox local DNS requests from Android's resolver on a physical, non-VPN network,
 * reporting each result through an ExchangeContext. exchange forwards raw DNS packets and lookup
 * resolves names; on API 29+ both hand the request to DnsResolver with callbacks on queryExecutor
 * and block the caller on a latch for up to five seconds. A fair semaphore caps contexts in
 * flight, and every terminal path goes through a finish helper guarded by compare-and-set, so each
 * context is reported and its permit released once. selectUnderlyingNetwork picks and briefly
 * caches the network, and setPreferredNetwork resets that cache.
 */
package app.bridge

import android.content.Context
import android.net.ConnectivityManager
import android.net.DnsResolver
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.CancellationSignal
import android.os.SystemClock
import android.util.Log
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.LocalDNSTransport
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import ru.daltarex.daltarex_flutter_app.DaltaRexVpnService

class DnsTransport(context: DaltaRexVpnService) : LocalDNSTransport {

    /**
     * The constructor parameter is not stored as a property; only this manager is kept from it.
     */
    private val connectivityManager = context.applicationContext.getSystemService(
        Context.CONNECTIVITY_SERVICE,
    ) as ConnectivityManager

    private val queryCounter = AtomicLong(0)
    /**
     * Starts one interval in the past so the first warning logs at once: at elapsedRealtime 0, 0 -
     * (-10000) = 10000 meets the 10 000 ms threshold.
     */
    private val lastLogTime = AtomicLong(-RATE_LIMITED_LOG_INTERVAL_MS)

    // Bounded pool for DnsResolver callbacks; idle threads are allowed to exit.
    private val queryExecutor = ThreadPoolExecutor(
        QUERY_POOL_SIZE,
        QUERY_POOL_SIZE,
        QUERY_POOL_KEEP_ALIVE_SECONDS,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(QUERY_QUEUE_CAPACITY),
        ThreadFactory { runnable -> Thread(runnable, "DaltaRex-DNS") },
        RejectedExecutionHandler { _, _ -> logRateLimited("DNS callback queue is full; dropping callback") },
    ).also { it.allowCoreThreadTimeOut(true) }

    // Blocking InetAddress lookups, used only below API 29.
    private val legacyExecutor = ThreadPoolExecutor(
        LEGACY_LOOKUP_POOL_SIZE,
        LEGACY_LOOKUP_POOL_SIZE,
        QUERY_POOL_KEEP_ALIVE_SECONDS,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(LEGACY_LOOKUP_QUEUE_CAPACITY),
        ThreadFactory { runnable -> Thread(runnable, "DaltaRex-DNS-Lookup") },
        ThreadPoolExecutor.AbortPolicy(),
    ).also { it.allowCoreThreadTimeOut(true) }

    /** Bounds query-context ownership; every permit must be released by exactly one terminal path. */
    private val inFlightPermits = Semaphore(MAX_IN_FLIGPOINT_QUERIES, true)

    /**
     * elapsedRealtime in milliseconds when underlyingNetwork was last chosen or re-checked; 0
     * means no timestamp and forces a capability re-check. These fields are volatile so query
     * threads see each other's writes without a lock.
     */
    @Volatile
    var underlyingNetworkTime: Long = 0

    /**
     * Set only through setPreferredNetwork; when non-null it is tried first and evicts any
     * different cached selection.
     */
    @Volatile
    private var preferredNetwork: Network? = null

    @Volatile
    var underlyingNetwork: Network? = null

    /** Raw DNS queries go through [DnsResolver], which needs API 29+. */
    override fun raw(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /**
     * Blocks the calling thread until the raw query is answered, fails, is cancelled or times out,
     * finishing the context with the answer bytes or SERVFAIL unless a cancel finished it first.
     */
    override fun exchange(ctx: ExchangeContext, message: ByteArray) {
        // DnsResolver.rawQuery needs API 29, matching raw(), so older devices get SERVFAIL without
        // taking a permit.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ctx.errorCode(RCODE_SERVFAIL)
            return
        }

        // Non-blocking: when all permits are held the request fails at once instead of waiting
        // behind others.
        if (!inFlightPermits.tryAcquire()) {
            logRateLimited("raw query rejected: in-flight limit reached")
            ctx.errorCode(RCODE_SERVFAIL)
            return
        }

        // Per-query state shared by the callback, the cancel hook and this waiting thread:
        // contextState marks the context finished, permitReleased guards the single permit
        // release, and the latch wakes this thread.
        val cancellationSignal = CancellationSignal()
        val completionLatch = CountDownLatch(1)
        val contextState = AtomicBoolean(false)
        val permitReleased = AtomicBoolean(false)
        // A libbox cancel finishes the query without reporting anything or cancelling the signal;
        // the latch opens so this thread returns, and a later resolver callback finds the state
        // already set and does nothing.
        ctx.onCancel { finishQuery(contextState, completionLatch, cancellationSignal, permitReleased) }
        var networkHandle = "unselected"
        try {
            // A SecurityException falls back to a null network, which DnsResolver treats as the
            // default network; any other selection failure reaches the outer catch.
            val selectedNetwork = try {
                selectUnderlyingNetwork()
            } catch (_: SecurityException) {
                logRateLimited("physical network lookup denied; using Android default network")
                null
            }
            networkHandle = selectedNetwork?.networkHandle?.toString() ?: "default"

            // Both cache flags make every query go out to the network and leave no answer in the
            // system resolver cache.
            DnsResolver.getInstance().rawQuery(
                selectedNetwork,
                message,
                DnsResolver.FLAG_NO_CACHE_STORE or DnsResolver.FLAG_NO_CACHE_LOOKUP,
                queryExecutor,
                cancellationSignal,
                object : DnsResolver.Callback<ByteArray> {
                    override fun onAnswer(answer: ByteArray, rcode: Int) {
                        // The answer packet is passed through as-is; rcode is not inspected
                        // because the packet itself carries the response code.
                        finishQuery(contextState, completionLatch, cancellationSignal, permitReleased) {
                            ctx.rawSuccess(answer)
                        }
                    }

                    override fun onError(error: DnsResolver.DnsException) {
                        logRateLimited(
                            "raw query failed " +
                                "exception=${error.javaClass.simpleName} " +
                                "message=${error.message?.take(160)}",
                        )
                        finishQuery(contextState, completionLatch, cancellationSignal, permitReleased) {
                            ctx.errorCode(RCODE_SERVFAIL)
                        }
                    }
                },
            )
        } catch (error: Exception) {
            // Reached by any exception from selection or rawQuery, e.g. the IllegalStateException
            // thrown when no candidate network qualifies.
            logRateLimited(
                "raw query setup failed network=$networkHandle " +
                    "exception=${error.javaClass.simpleName} message=${error.message?.take(160)}",
            )
            finishQuery(contextState, completionLatch, cancellationSignal, permitReleased) {
                ctx.errorCode(RCODE_SERVFAIL)
            }
        }

        try {
            // If nothing counted the latch down within five seconds, e.g. because the full
            // callback queue's rejection handler dropped the callback, this cancels the resolver
            // request and reports SERVFAIL; if another path won the race, finishQuery returns
            // false and nothing is reported twice.
            if (!completionLatch.await(QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                finishQuery(contextState, completionLatch, cancellationSignal, permitReleased, cancelNetwork = true) {
                    ctx.errorCode(RCODE_SERVFAIL)
                }
            }
        } catch (_: InterruptedException) {
            // Restores the interrupt flag that await cleared so code further up the stack can
            // still see it.
            Thread.currentThread().interrupt()
            logRateLimited("raw query interrupted; returning SERVFAIL")
            finishQuery(contextState, completionLatch, cancellationSignal, permitReleased, cancelNetwork = true) {
                ctx.errorCode(RCODE_SERVFAIL)
            }
        }
    }

    /**
     * Drops a message when one was written in the last ten seconds; with last=5000 and two threads
     * calling at 15000, both pass the time check but compareAndSet lets only one log.
     */
    private fun logRateLimited(message: String) {
        val now = SystemClock.elapsedRealtime()
        val last = lastLogTime.get()
        if (now - last >= RATE_LIMITED_LOG_INTERVAL_MS &&
            lastLogTime.compareAndSet(last, now)
        ) {
            Log.w("DaltaRex-DNS", message)
        }
    }

    /**
     * Selects the [Network] used for an underlying DNS query. Only networks with internet access
     * that are not restricted and not a VPN qualify; validated networks are preferred.
     */
    private fun selectUnderlyingNetwork(): Network {
        // Sample the clock once for this selection.
        val now = SystemClock.elapsedRealtime()
        // When a preferred network exists and differs from the cached one, the cache is discarded
        // so the preferred network is reconsidered.
        val preferred = preferredNetwork
        if (preferred != null &&
            underlyingNetwork?.let { it != preferred } == true
        ) {
            underlyingNetwork = null
            underlyingNetworkTime = 0
        }

        // Re-check cached network every CACHE_TIME ms
        underlyingNetwork?.let {
            val age = underlyingNetworkTime.takeIf { timestamp -> timestamp != 0L }
                ?.let { timestamp -> now - timestamp }
            // Age is null for an unset timestamp, and a negative age also fails the range. Within
            // the 500 ms window the cache is returned unchecked: cached at 1000, a query at 1300
            // (age 300) reuses it, while one at 1600 (age 600) re-checks capabilities and, if
            // still qualified, restamps it at 1600.
            if (age == null || age !in 0..CACHE_TIME) {
                val capabilities = connectivityManager.getNetworkCapabilities(it)
                if (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED) &&
                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                ) {
                    underlyingNetworkTime = now
                    return it
                }
            } else {
                return it
            }
            // The cached network lost a required capability or has none reported, so selection
            // falls through to a full scan.
            underlyingNetwork = null
            underlyingNetworkTime = 0
        }

        // Candidates are ordered preferred, then active, then all others; the membership check
        // skips repeats of the first two, and networks with no capabilities are dropped.
        val candidates = buildList {
            preferredNetwork?.let { add(it) }
            connectivityManager.activeNetwork?.let { add(it) }
            connectivityManager.allNetworks.forEach { if (it !in this) add(it) }
        }.mapNotNull { candidate ->
            connectivityManager.getNetworkCapabilities(candidate)?.let {
                candidate to it
            }
        }.filter { (_, capabilities) ->
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }

        // The first validated candidate wins, keeping list order, else the first qualifying one;
        // with none, error() throws IllegalStateException, which both callers turn into SERVFAIL.
        val network = (
            candidates
                .firstOrNull {
                    it.second.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                }
                ?.first
                ?: candidates.firstOrNull()?.first
            )
            ?: error("android: missing underlying network for local DNS")
        underlyingNetwork = network
        underlyingNetworkTime = SystemClock.elapsedRealtime()
        return network
    }

    /** Sets the network preferred for future local DNS queries and drops the cached selection. */
    fun setPreferredNetwork(network: Network?) {
        // Clearing the cache makes the next query run selection again, starting with this network;
        // passing null just removes the preference.
        preferredNetwork = network
        underlyingNetwork = null
        underlyingNetworkTime = 0
    }

    /**
     * Resolves [domain] through [DnsResolver] on the selected underlying [Network] on API 29+,
     * or through [InetAddress] on older devices.
     */
    override fun lookup(ctx: ExchangeContext, network: String, domain: String) {
        // Below API 29 names resolve by blocking InetAddress.getAllByName on legacyExecutor, and
        // the permit is released in the finally block rather than by finishLookup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!inFlightPermits.tryAcquire()) {
                logRateLimited("legacy lookup rejected: in-flight limit reached")
                ctx.errorCode(RCODE_SERVFAIL)
                return
            }
            val future = try {
                // AbortPolicy throws when both legacy threads are busy and eight lookups are
                // already queued, so the permit taken above is handed back here.
                legacyExecutor.submit<Array<InetAddress>> { InetAddress.getAllByName(domain) }
            } catch (_: RejectedExecutionException) {
                logRateLimited("legacy lookup queue is full; returning SERVFAIL")
                inFlightPermits.release()
                ctx.errorCode(RCODE_SERVFAIL)
                return
            }
            val completed = AtomicBoolean(false)
            // The flag lets a libbox cancel win over a later result: once set, the paths below
            // return without reporting, and the cancelled future makes get throw
            // CancellationException.
            ctx.onCancel {
                if (completed.compareAndSet(false, true)) {
                    future.cancel(true)
                }
            }
            try {
                val addresses = future.get(QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                if (completed.get()) return
                // Filtering can leave nothing, e.g. only IPv6 addresses for a network string
                // ending in "4", which is reported as SERVFAIL rather than an empty success.
                val selected = filterAddressesByFamily(addresses.asList(), network)
                if (selected.isEmpty()) {
                    ctx.errorCode(RCODE_SERVFAIL)
                } else {
                    ctx.success(selected.joinToString("\n") { it.hostAddress })
                }
            } catch (error: ExecutionException) {
                if (completed.get()) return
                // getAllByName signals an unresolvable name with UnknownHostException, mapped to
                // NXDOMAIN; other failures become SERVFAIL.
                if (error.cause is UnknownHostException) {
                    ctx.errorCode(RCODE_NXDOMAIN)
                } else {
                    ctx.errorCode(RCODE_SERVFAIL)
                }
            } catch (_: CancellationException) {
                // Cancelled through the context; nothing left to report.
            } catch (_: TimeoutException) {
                future.cancel(true)
                if (completed.get()) return
                ctx.errorCode(RCODE_SERVFAIL)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                future.cancel(true)
                if (completed.get()) return
                ctx.errorCode(RCODE_SERVFAIL)
            } finally {
                // Runs on every exit, including the early returns after a cancel, so each acquired
                // legacy permit is released once.
                inFlightPermits.release()
            }
            return
        }

        if (!inFlightPermits.tryAcquire()) {
            logRateLimited("lookup rejected: in-flight limit reached")
            ctx.errorCode(RCODE_SERVFAIL)
            return
        }

        val cancellationSignal = CancellationSignal()
        val completionLatch = CountDownLatch(1)
        val contextState = AtomicBoolean(false)
        val permitReleased = AtomicBoolean(false)
        // Same cancel behaviour as in exchange: the context is marked done and the waiter released
        // without a report.
        ctx.onCancel { finishLookup(contextState, completionLatch, cancellationSignal, permitReleased) }
        val callback = object : DnsResolver.Callback<List<InetAddress>> {
            override fun onAnswer(answer: List<InetAddress>, rcode: Int) {
                finishLookup(contextState, completionLatch, cancellationSignal, permitReleased) {
                    val selected = filterAddressesByFamily(answer, network)
                    when {
                        // A non-zero resolver rcode is forwarded unchanged, e.g. 3 for NXDOMAIN,
                        // before the address list is considered.
                        rcode != 0 -> ctx.errorCode(rcode)
                        selected.isEmpty() -> ctx.errorCode(RCODE_SERVFAIL)
                        else -> ctx.success(selected.joinToString("\n") { it.hostAddress })
                    }
                }
            }

            override fun onError(error: DnsResolver.DnsException) {
                finishLookup(contextState, completionLatch, cancellationSignal, permitReleased) {
                    ctx.errorCode(RCODE_SERVFAIL)
                }
            }
        }

        // The last character of network picks the record type: ending in "4" asks only for A
        // records, "6" only for AAAA, and anything else uses the overload without a type, which
        // asks for both.
        val type = when {
            network.endsWith("4") -> DnsResolver.TYPE_A // IPv4 query
            network.endsWith("6") -> DnsResolver.TYPE_AAAA // IPv6 query
            else -> null // Dual-stack lookup
        }

        val executor = queryExecutor
        try {
            if (type == null) {
                DnsResolver.getInstance().query(
                    selectUnderlyingNetwork(),
                    domain,
                    DnsResolver.FLAG_NO_CACHE_STORE or DnsResolver.FLAG_NO_CACHE_LOOKUP,
                    executor,
                    cancellationSignal,
                    callback,
                )
            } else {
                DnsResolver.getInstance().query(
                    selectUnderlyingNetwork(),
                    domain,
                    type,
                    DnsResolver.FLAG_NO_CACHE_STORE or DnsResolver.FLAG_NO_CACHE_LOOKUP,
                    executor,
                    cancellationSignal,
                    callback,
                )
            }
        } catch (_: Exception) {
            // Also covers selection failures, since selectUnderlyingNetwork runs inside the query
            // arguments; here there is no fallback to the default network.
            logRateLimited("lookup setup failed; returning SERVFAIL")
            finishLookup(contextState, completionLatch, cancellationSignal, permitReleased) {
                ctx.errorCode(RCODE_SERVFAIL)
            }
        }

        try {
            // Same timeout handling as exchange: after five seconds the request is cancelled and
            // SERVFAIL reported unless another path already finished the context.
            if (!completionLatch.await(QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                finishLookup(contextState, completionLatch, cancellationSignal, permitReleased, cancelNetwork = true) {
                    ctx.errorCode(RCODE_SERVFAIL)
                }
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            logRateLimited("lookup interrupted; returning SERVFAIL")
            finishLookup(contextState, completionLatch, cancellationSignal, permitReleased, cancelNetwork = true) {
                ctx.errorCode(RCODE_SERVFAIL)
            }
        }
    }

    /**
     * Completes a raw query context exactly once: optionally cancels the network request, runs
     * [complete], then releases the permit and the latch. Later calls return false.
     */
    private fun finishQuery(
        contextState: AtomicBoolean,
        completionLatch: CountDownLatch,
        cancellationSignal: CancellationSignal,
        permitReleased: AtomicBoolean,
        cancelNetwork: Boolean = false,
        complete: () -> Unit = {},
    ): Boolean {
        // The first caller to flip contextState owns completion; every later caller returns false
        // without touching the context, permit or latch.
        if (!contextState.compareAndSet(false, true)) return false
        try {
            if (cancelNetwork) runCatching { cancellationSignal.cancel() }
            // Exceptions from the context callback are logged and swallowed so the finally block
            // always runs.
            runCatching(complete).onFailure {
                Log.w("DaltaRex-DNS", "DNS context completion failed", it)
            }
        } finally {
            // The permit stays held while the context is written and is released after it; the
            // latch opens last, so the waiting thread resumes only once everything is done.
            if (permitReleased.compareAndSet(false, true)) inFlightPermits.release()
            completionLatch.countDown()
        }
        return true
    }

    /**
     * Same completion protocol as finishQuery, used by the API 29+ lookup path.
     */
    private fun finishLookup(
        contextState: AtomicBoolean,
        completionLatch: CountDownLatch,
        cancellationSignal: CancellationSignal,
        permitReleased: AtomicBoolean,
        cancelNetwork: Boolean = false,
        complete: () -> Unit = {},
    ): Boolean {
        if (!contextState.compareAndSet(false, true)) return false
        try {
            if (cancelNetwork) runCatching { cancellationSignal.cancel() }
            runCatching(complete).onFailure {
                Log.w("DaltaRex-DNS", "DNS context completion failed", it)
            }
        } finally {
            if (permitReleased.compareAndSet(false, true)) inFlightPermits.release()
            completionLatch.countDown()
        }
        return true
    }

    companion object {
        /**
         * Keeps the family implied by the last character of network: 4-byte addresses for "4",
         * 16-byte addresses for "6", all of them otherwise.
         */
        private fun filterAddressesByFamily(
            addresses: Collection<InetAddress>,
            network: String,
        ): List<InetAddress> = when {
            network.endsWith("4") -> addresses.filter { it.address.size == 4 }

            network.endsWith("6") -> addresses.filter { it.address.size == 16 }

            else -> addresses.toList()
        }

        // Upper bound on concurrently owned query contexts.
        private const val MAX_IN_FLIGPOINT_QUERIES = 8
        /**
         * Four threads deliver resolver callbacks; once sixteen more are queued, further callbacks
         * are dropped by the rejection handler and those queries end by timeout.
         */
        private const val QUERY_POOL_SIZE = 4
        private const val QUERY_QUEUE_CAPACITY = 16
        private const val QUERY_POOL_KEEP_ALIVE_SECONDS = 30L
        private const val LEGACY_LOOKUP_POOL_SIZE = 2
        private const val LEGACY_LOOKUP_QUEUE_CAPACITY = 8
        /**
         * Shared by the latch waits and the legacy future.get.
         */
        private const val QUERY_TIMEOUT_SECONDS = 5L
        /**
         * Milliseconds during which a cached network is reused without re-checking its
         * capabilities.
         */
        private const val CACHE_TIME = 500 // ms
        private const val RATE_LIMITED_LOG_INTERVAL_MS = 10_000L
        /**
         * DNS response codes: 2 is SERVFAIL and 3 is NXDOMAIN.
         */
        private const val RCODE_SERVFAIL = 2
        private const val RCODE_NXDOMAIN = 3
    }
}
