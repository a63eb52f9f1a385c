/*
 * Resolves DNS for the libbox core through Android's platform resolver, sending every query over a
 * chosen network that has internet access, is unrestricted and is not a VPN. On API 29 and later,
 * exchange sends raw DNS messages with DnsResolver.rawQuery and lookup uses DnsResolver.query;
 * both deliver callbacks on a small bounded pool while the calling thread waits on a latch for up
 * to five seconds. Below API 29 only lookup works: it runs Network.getAllByName on a separate pool
 * and waits on the future. One semaphore caps concurrent queries across all paths at eight. In
 * each query, the answer, error, timeout, setup failure and cancellation race through a
 * compare-and-set, so at most one result reaches the context and the permit is returned once.
 * selectNetwork caches its choice for half a second, and setBoundNetwork and clearCachedNetwork
 * reset that cache.
 */
package app.dns

import android.content.Context
import android.net.ConnectivityManager
import android.net.DnsResolver
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.CancellationSignal
import android.os.SystemClock
import android.system.ErrnoException
import android.util.Log
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.LocalDNSTransport
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class AndroidDnsTransport(context: Context) : LocalDNSTransport {
    /**
     * Taken from the application context, so holding this transport does not keep a shorter-lived
     * context alive.
     */
    private val connectivity =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Network set through setBoundNetwork; when present it is tried first. Volatile so query
     * threads see the latest write without locking.
     */
    @Volatile private var boundNetwork: Network? = null
    /**
     * Last network returned by selectNetwork, with the elapsedRealtime of its last confirmation in
     * cachedNetworkTime; a time of 0 means no valid stamp.
     */
    @Volatile private var cachedNetwork: Network? = null
    @Volatile private var cachedNetworkTime = 0L
    /**
     * Counts callbacks the raw pool refused because its queue was full.
     */
    private val queueFullCount = AtomicLong(0)
    /**
     * Starts one interval in the past so the first warning logs even while elapsedRealtime is
     * small: at 0, 0 - (-10000) = 10000 passes the check.
     */
    private val lastWarningTime = AtomicLong(-DNS_WARNING_INTERVAL_MS)

    /**
     * Runs DnsResolver callbacks for exchange and for API 29+ lookups: four daemon threads and
     * room for sixteen waiting tasks.
     */
    private val rawExecutor: ExecutorService = ThreadPoolExecutor(
        DNS_EXECUTOR_THREADS,
        DNS_EXECUTOR_THREADS,
        30L,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(DNS_EXECUTOR_QUEUE_CAPACITY),
        ThreadFactory { runnable ->
            Thread(runnable, "daltarex-dns").apply { isDaemon = true }
        },
        RejectedExecutionHandler { _, _ ->
            queueFullCount.incrementAndGet()
            // A rejected callback is dropped, not run, so its query never finishes by itself; the
            // caller's latch wait runs out and reports SERVFAIL.
            logThrottled("raw query callback queue is full; waiting for timeout")
        },
    ).apply {
        // Lets even core threads exit after 30 idle seconds, so an idle transport holds no
        // threads.
        allowCoreThreadTimeOut(true)
    }

    /**
     * Runs blocking getAllByName calls below API 29; AbortPolicy makes submit throw once two tasks
     * run and eight wait, and lookup answers that with SERVFAIL.
     */
    private val legacyExecutor: ExecutorService = ThreadPoolExecutor(
        DNS_LEGACY_EXECUTOR_THREADS,
        DNS_LEGACY_EXECUTOR_THREADS,
        30L,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(DNS_LEGACY_EXECUTOR_QUEUE_CAPACITY),
        ThreadFactory { runnable ->
            Thread(runnable, "daltarex-dns-legacy").apply { isDaemon = true }
        },
        ThreadPoolExecutor.AbortPolicy(),
    ).apply {
        allowCoreThreadTimeOut(true)
    }

    /**
     * Every path takes a permit with the non-blocking tryAcquire and answers SERVFAIL instead of
     * waiting when all eight are in use.
     */
    private val inFlightPermits = Semaphore(DNS_MAX_IN_FLIGHT, true)

    /**
     * Reports raw support only from API 29, the level where DnsResolver and rawQuery exist.
     */
    override fun raw(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    override fun exchange(ctx: ExchangeContext, message: ByteArray) {
        // rawQuery is unavailable below API 29, so any raw message gets SERVFAIL there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ctx.errorCode(RCODE_SERVFAIL)
            return
        }
        if (!inFlightPermits.tryAcquire()) {
            logThrottled("raw query rejected: in-flight limit reached")
            ctx.errorCode(RCODE_SERVFAIL)
            return
        }

        // Per-query state: completed picks the single finisher, latch wakes this thread,
        // permitReleased guards the semaphore and signal lets the resolver abandon the query.
        val signal = CancellationSignal()
        val completed = AtomicBoolean(false)
        val latch = CountDownLatch(1)
        val permitReleased = AtomicBoolean(false)
        // Registered before the query starts, so a cancel at any point stops the resolver query,
        // frees the permit and wakes the waiting thread; it sends nothing to the context.
        ctx.onCancel { finishRawQuery(completed, latch, signal, permitReleased, cancelSignal = true) }
        try {
            val callback = object : DnsResolver.Callback<ByteArray> {
                override fun onAnswer(answer: ByteArray, rcode: Int) {
                    finishRawQuery(completed, latch, signal, permitReleased) {
                        // Rcode 0 means no error, so the answer bytes pass through; any other
                        // rcode is forwarded unchanged, e.g. 3 for a missing name.
                        if (rcode == 0) {
                            ctx.rawSuccess(answer)
                        } else {
                            ctx.errorCode(rcode)
                        }
                    }
                }

                override fun onError(error: android.net.DnsResolver.DnsException) {
                    logThrottled("raw query failed; returning bounded error")
                    finishRawQuery(completed, latch, signal, permitReleased) {
                        val cause = error.cause
                        // A system-level failure passes its errno to the context; any other cause
                        // becomes SERVFAIL.
                        if (cause is ErrnoException) {
                            ctx.errnoCode(cause.errno)
                        } else {
                            ctx.errorCode(RCODE_SERVFAIL)
                        }
                    }
                }
            }
            // selectNetwork runs inside the try, so its error when no usable network exists
            // becomes SERVFAIL instead of escaping exchange.
            DnsResolver.getInstance().rawQuery(
                selectNetwork(),
                message,
                DnsResolver.FLAG_NO_RETRY,
                rawExecutor,
                signal,
                callback,
            )
        } catch (e: Exception) {
            logThrottled("raw query setup failed; returning SERVFAIL")
            finishRawQuery(completed, latch, signal, permitReleased) {
                ctx.errorCode(RCODE_SERVFAIL)
            }
        }
        try {
            // On timeout the query is cancelled and SERVFAIL sent; a callback arriving later loses
            // the compare-and-set and is ignored.
            if (!latch.await(DNS_QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                finishRawQuery(completed, latch, signal, permitReleased, cancelSignal = true) {
                    ctx.errorCode(RCODE_SERVFAIL)
                }
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that await cleared, so the caller can still see it.
            Thread.currentThread().interrupt()
            logThrottled("raw query interrupted; returning SERVFAIL")
            finishRawQuery(completed, latch, signal, permitReleased, cancelSignal = true) {
                ctx.errorCode(RCODE_SERVFAIL)
            }
        }
    }

    override fun lookup(ctx: ExchangeContext, network: String, domain: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Below API 29 the same permit cap applies, but completion is tracked through the
            // future instead of a latch.
            if (!inFlightPermits.tryAcquire()) {
                logThrottled("legacy lookup rejected: in-flight limit reached")
                ctx.errorCode(RCODE_SERVFAIL)
                return
            }
            val completed = AtomicBoolean(false)
            val future = try {
                // selectNetwork runs inside the task, so a missing network surfaces as an
                // ExecutionException and maps to SERVFAIL.
                legacyExecutor.submit<Array<InetAddress>> { selectNetwork().getAllByName(domain) }
            } catch (e: RejectedExecutionException) {
                logThrottled("legacy lookup queue is full; returning SERVFAIL")
                // No finally covers this early return, so the permit taken above is released here.
                inFlightPermits.release()
                ctx.errorCode(RCODE_SERVFAIL)
                return
            }
            // Marks the lookup done so no reply is sent, and interrupts the worker; the pending
            // get then throws CancellationException, which is swallowed.
            ctx.onCancel { 
                completed.set(true)
                future.cancel(true)
            }
            try {
                try {
                    // completed is checked before replying so a lookup cancelled meanwhile stays
                    // silent.
                    val addresses = filterByFamily(future.get(DNS_QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS).asList(), network)
                    if (!completed.get()) {
                        // A result with no address of the requested family, e.g. only IPv6
                        // addresses for a network ending in 4, is answered with SERVFAIL rather
                        // than NXDOMAIN.
                        if (addresses.isEmpty()) {
                            ctx.errorCode(RCODE_SERVFAIL)
                        } else {
                            // Addresses are returned as text, one per line.
                            ctx.success(addresses.joinToString("\n") { it.hostAddress.orEmpty() })
                        }
                    }
                } catch (exception: ExecutionException) {
                    if (!completed.get()) {
                        // UnknownHostException means the name did not resolve and maps to
                        // NXDOMAIN; any other failure, including a network selection error, is
                        // SERVFAIL.
                        if (exception.cause is UnknownHostException) {
                            ctx.errorCode(RCODE_NXDOMAIN)
                        } else {
                            ctx.errorCode(RCODE_SERVFAIL)
                        }
                    }
                } catch (e: CancellationException) {
                } catch (e: TimeoutException) {
                    // Cancels with interruption so the worker is told to stop once the wait has
                    // timed out.
                    future.cancel(true)
                    if (!completed.get()) ctx.errorCode(RCODE_SERVFAIL)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    future.cancel(true)
                    if (!completed.get()) ctx.errorCode(RCODE_SERVFAIL)
                }
            } finally {
                // The legacy path waits synchronously, so this single finally returns the permit
                // once on every outcome, including cancellation.
                inFlightPermits.release()
            }
            return
        }
        // From API 29 lookup follows the same latch, permit and completion protocol as exchange.
        if (!inFlightPermits.tryAcquire()) {
            logThrottled("lookup rejected: in-flight limit reached")
            ctx.errorCode(RCODE_SERVFAIL)
            return
        }

        val signal = CancellationSignal()
        val completed = AtomicBoolean(false)
        val latch = CountDownLatch(1)
        val permitReleased = AtomicBoolean(false)
        ctx.onCancel { finishLookup(completed, latch, signal, permitReleased, cancelSignal = true) }
        val callback = object : DnsResolver.Callback<Collection<InetAddress>> {
            override fun onAnswer(answer: Collection<InetAddress>, rcode: Int) {
                finishLookup(completed, latch, signal, permitReleased) {
                    if (rcode == 0) {
                        // Same family filter and text format as the legacy path, so both answer an
                        // empty match with SERVFAIL.
                        val addresses = filterByFamily(answer, network)
                        if (addresses.isEmpty()) {
                            ctx.errorCode(RCODE_SERVFAIL)
                        } else {
                            ctx.success(addresses.joinToString("\n") { it.hostAddress.orEmpty() })
                        }
                    } else {
                        ctx.errorCode(rcode)
                    }
                }
            }

            override fun onError(error: android.net.DnsResolver.DnsException) {
                logThrottled("lookup failed; returning bounded error")
                finishLookup(completed, latch, signal, permitReleased) {
                    val cause = error.cause
                    if (cause is ErrnoException) {
                        ctx.errnoCode(cause.errno)
                    } else {
                        ctx.errorCode(RCODE_SERVFAIL)
                    }
                }
            }
        }
        // A network string ending in "4" asks for A only, and one ending in "6" asks for
        // AAAA only. Anything else uses the untyped query, which may return both families.
        val nativeType = when {
            network.endsWith("4") -> DnsResolver.TYPE_A
            network.endsWith("6") -> DnsResolver.TYPE_AAAA
            else -> null
        }
        // As in exchange, any exception from network selection or query setup is answered with
        // SERVFAIL.
        try {
            if (nativeType == null) {
                DnsResolver.getInstance().query(
                    selectNetwork(),
                    domain,
                    DnsResolver.FLAG_NO_RETRY,
                    rawExecutor,
                    signal,
                    callback,
                )
            } else {
                DnsResolver.getInstance().query(
                    selectNetwork(),
                    domain,
                    nativeType,
                    DnsResolver.FLAG_NO_RETRY,
                    rawExecutor,
                    signal,
                    callback,
                )
            }
        } catch (e: Exception) {
            logThrottled("lookup setup failed; returning SERVFAIL")
            finishLookup(completed, latch, signal, permitReleased) {
                ctx.errorCode(RCODE_SERVFAIL)
            }
        }
        try {
            if (!latch.await(DNS_QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                finishLookup(completed, latch, signal, permitReleased, cancelSignal = true) {
                    ctx.errorCode(RCODE_SERVFAIL)
                }
            }
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            logThrottled("lookup interrupted; returning SERVFAIL")
            finishLookup(completed, latch, signal, permitReleased, cancelSignal = true) {
                ctx.errorCode(RCODE_SERVFAIL)
            }
        }
    }

    /**
     * Returns the network every query uses. It throws IllegalStateException when none is usable,
     * and each caller's surrounding try turns that into SERVFAIL.
     */
    private fun selectNetwork(): Network {
        val now = SystemClock.elapsedRealtime()
        val preferred = boundNetwork
        // A bound network outranks the cache, so a cached network that differs from it is dropped
        // and selection starts over.
        if (preferred != null && cachedNetwork != null && cachedNetwork != preferred) {
            cachedNetwork = null
            cachedNetworkTime = 0L
        }
        val cached = cachedNetwork
        if (cached != null) {
            val cachedTime = cachedNetworkTime
            // Within 500 ms of the last confirmation the cache is reused with no system call:
            // cached at 1000 and asked at 1400 gives 400, which is in range.
            if (cachedTime != 0L && now - cachedTime in 0..DNS_NETWORK_CACHE_MS) {
                return cached
            }
            // Past that window the cached network is rechecked; if still usable its stamp is
            // refreshed, otherwise the cache is cleared and a full selection follows.
            val caps = connectivity.getNetworkCapabilities(cached)
            if (caps != null && isUsableNetwork(caps)) {
                cachedNetworkTime = now
                return cached
            }
            cachedNetwork = null
            cachedNetworkTime = 0L
        }

        // Candidates are ordered bound, then active, then all others with duplicates skipped; this
        // order decides which validated or usable network wins.
        val candidates = mutableListOf<Network>()
        boundNetwork?.let(candidates::add)
        connectivity.activeNetwork?.let(candidates::add)
        @Suppress("DEPRECATION")
        connectivity.allNetworks.forEach { network ->
            if (network !in candidates) candidates.add(network)
        }
        // Prefer a validated network, otherwise take the first usable one.
        val selected = candidates
            .mapNotNull { network ->
                connectivity.getNetworkCapabilities(network)
                    ?.let { network to it }
            }
            .filter { isUsableNetwork(it.second) }
            .let { usable ->
                usable.firstOrNull { it.second.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
                    ?: usable.firstOrNull()
            }
            ?.first
            ?: error("android: missing underlying network for local DNS")
        // The new cache entry is stamped with a clock reading taken after the capability queries.
        cachedNetwork = selected
        cachedNetworkTime = SystemClock.elapsedRealtime()
        return selected
    }

    private fun isUsableNetwork(capabilities: NetworkCapabilities): Boolean =
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED) &&
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)

    /**
     * Keeps only 4-byte IPv4 addresses for a network string ending in 4 and only 16-byte IPv6
     * addresses for one ending in 6, so a mixed pair of one of each shrinks to one address.
     */
    private fun filterByFamily(addresses: Collection<InetAddress>, network: String): List<InetAddress> =
        when {
            network.endsWith("4") -> addresses.filter { it.address.size == 4 }
            network.endsWith("6") -> addresses.filter { it.address.size == 16 }
            else -> addresses.toList()
        }

    /**
     * Passing null removes the preference; either way the cache is cleared so the next query
     * selects again.
     */
    fun setBoundNetwork(network: Network?) {
        boundNetwork = network
        cachedNetwork = null
        cachedNetworkTime = 0L
    }

    /**
     * Forces a full network selection on the next query.
     */
    fun clearCachedNetwork() {
        cachedNetwork = null
        cachedNetworkTime = 0L
    }

    /**
     * Logs at most once per ten seconds: when threads pass the time check together, only the one
     * whose compareAndSet succeeds writes, and messages in between are dropped.
     */
    private fun logThrottled(message: String) {
        val now = SystemClock.elapsedRealtime()
        val previous = lastWarningTime.get()
        if (now - previous >= DNS_WARNING_INTERVAL_MS && lastWarningTime.compareAndSet(previous, now)) {
            Log.w("DaltaRex-DNS", message)
        }
    }

    /**
     * The first caller to flip completed may cancel the resolver query, runs block to reply, then
     * returns the permit and opens the latch; later callers return at once. A throwing block is
     * logged so the release still happens.
     */
    private inline fun finishRawQuery(
        completed: AtomicBoolean,
        latch: CountDownLatch,
        signal: CancellationSignal,
        permitReleased: AtomicBoolean,
        cancelSignal: Boolean = false,
        block: () -> Unit = {},
    ) {
        if (!completed.compareAndSet(false, true)) return
        try {
            if (cancelSignal) runCatching { signal.cancel() }
            runCatching(block).onFailure { Log.w("DaltaRex-DNS", "DNS context completion failed", it) }
        } finally {
            releaseRawPermit(permitReleased)
            latch.countDown()
        }
    }

    /**
     * Same single-completion protocol as finishRawQuery, used by API 29+ lookups.
     */
    private inline fun finishLookup(
        completed: AtomicBoolean,
        latch: CountDownLatch,
        signal: CancellationSignal,
        permitReleased: AtomicBoolean,
        cancelSignal: Boolean = false,
        block: () -> Unit = {},
    ) {
        if (!completed.compareAndSet(false, true)) return
        try {
            if (cancelSignal) runCatching { signal.cancel() }
            runCatching(block).onFailure { Log.w("DaltaRex-DNS", "DNS context completion failed", it) }
        } finally {
            releaseLookupPermit(permitReleased)
            latch.countDown()
        }
    }

    /**
     * permitReleased makes the release happen once per query, so a query never returns more
     * permits than the one it took.
     */
    private fun releaseRawPermit(permitReleased: AtomicBoolean) {
        if (permitReleased.compareAndSet(false, true)) inFlightPermits.release()
    }

    private fun releaseLookupPermit(permitReleased: AtomicBoolean) {
        if (permitReleased.compareAndSet(false, true)) inFlightPermits.release()
    }

    companion object {
        private const val DNS_EXECUTOR_THREADS = 4
        private const val DNS_EXECUTOR_QUEUE_CAPACITY = 16
        private const val DNS_LEGACY_EXECUTOR_THREADS = 2
        private const val DNS_LEGACY_EXECUTOR_QUEUE_CAPACITY = 8
        private const val DNS_MAX_IN_FLIGHT = 8
        /**
         * Bounds both the latch wait and the legacy future wait.
         */
        private const val DNS_QUERY_TIMEOUT_SECONDS = 5L
        /**
         * How long a chosen network is reused before its capabilities are checked again.
         */
        private const val DNS_NETWORK_CACHE_MS = 500L
        private const val DNS_WARNING_INTERVAL_MS = 10_000L

        // DNS response codes reported back to the exchange context.
        private const val RCODE_SERVFAIL = 2
        private const val RCODE_NXDOMAIN = 3
    }
}
