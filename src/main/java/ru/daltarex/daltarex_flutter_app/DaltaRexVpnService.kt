/*
 * Runs the app's tunnel as an Android VpnService that is also the platform interface for the
 * libbox core. It builds the TUN device, protects and binds outbound sockets, lists network
 * interfaces, resolves connection owners and watches the default network. onStartCommand filters
 * start, bootstrap and stop intents by request time and attempt id, then posts the real work to a
 * dedicated lifecycle thread. A second thread retries setUnderlyingNetworks, and each
 * default-network monitor gets its own callback thread. Two counters, the monitor epoch and the
 * underlying generation, let late callbacks and retries see that they are stale and return; locks
 * are always nested monitorLock, then callbackLock, then underlyingLock, then interfaceLock.
 */
package ru.daltarex.daltarex_flutter_app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.ResultReceiver
import android.os.SystemClock
import android.system.OsConstants
import android.util.Log
import androidx.core.app.NotificationCompat
import attempts.AttemptTracker
import app.bridge.AcceptedVpnStart
import app.bridge.BootstrapWorker
import app.bridge.DefaultNetworkCallback
import app.bridge.DnsTransport
import app.bridge.GameAppFilter
import app.bridge.NetworkInterfaceListIterator
import app.bridge.NetworkSnapshot
import app.bridge.PublishedDefaultInterface
import app.bridge.StartServiceTask
import app.bridge.StopFence
import app.bridge.StopTask
import app.bridge.StringListIterator
import app.bridge.VpnServiceTask
import app.bridge.VpnStateLock
import app.bridge.VpnStopTask
import gate.StartGate
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import latch.StopLatch
import tasks.DelayedTask
import tasks.StopTimeoutTask
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern

class DaltaRexVpnService : VpnService(), PlatformInterface, CommandServerHandler {
    /**
     * Process-wide state shared by every instance of the service: intent keys, the live instance,
     * the session counter that fences stops, and the start gate that orders starts against stops.
     */
    companion object {
        /**
         * Actions are compared by equality in onStartCommand. Any other action, or a null intent,
         * falls through to START_NOT_STICKY without doing anything.
         */
        @JvmField val ACTION_START = "ru.daltarex.app.START"
        @JvmField val ACTION_STOP = "ru.daltarex.app.STOP"
        @JvmField val ACTION_STAGE_NETWORK_STATUS = "ru.daltarex.app.STAGE_NETWORK_STATUS"
        @JvmField val ACTION_BOOTSTRAP = "ru.daltarex.app.BOOTSTRAP"
        @JvmField val EXTRA_CONFIG = "ru.daltarex.app.CONFIG"
        @JvmField val EXTRA_DNS_ONLY = "ru.daltarex.app.DNS_ONLY"
        /**
         * Attempt ids are passed to bootstrapAttempts.accept, so an id that was already accepted
         * is refused instead of starting a second session.
         */
        @JvmField val EXTRA_START_ATTEMPT = "ru.daltarex.app.START_ATTEMPT"
        @JvmField val EXTRA_BOOTSTRAP_ATTEMPT = "ru.daltarex.app.BOOTSTRAP_ATTEMPT"
        @JvmField val EXTRA_BOOTSTRAP_NETWORK = "ru.daltarex.app.BOOTSTRAP_NETWORK"
        @JvmField val EXTRA_BOOTSTRAP_CAPABILITIES = "ru.daltarex.app.BOOTSTRAP_CAPABILITIES"
        @JvmField val EXTRA_STOP_ATTEMPT = "ru.daltarex.app.STOP_ATTEMPT"
        @JvmField val EXTRA_STOP_REASON = "ru.daltarex.app.STOP_REASON"
        @JvmField val EXTRA_STOP_RESULT = "ru.daltarex.app.STOP_RESULT"
        /**
         * Both request-time extras hold SystemClock.elapsedRealtimeNanos values. Zero or a
         * negative value counts as missing.
         */
        @JvmField val EXTRA_STOP_REQUEST_TIME_NANOS = "ru.daltarex.app.STOP_REQUEST_TIME_NANOS"
        @JvmField val EXTRA_START_REQUEST_TIME_NANOS = "ru.daltarex.app.START_REQUEST_TIME_NANOS"
        @JvmField val TAG = "DaltaRex-VPN"

        /**
         * Assigned in onCreate. It is volatile so other threads read the newest service object
         * without locking.
         */
        @Volatile @JvmField var instance: DaltaRexVpnService? = null

        /**
         * Incremented once for each accepted start or bootstrap. A StopFence built from the
         * current value identifies the session that was newest when the stop was requested, and
         * stopSelfIfIdle compares the pending start's session against it.
         */
        @JvmField val sessionCounter = AtomicLong(0L)
        /**
         * latestRequestedAtNanos is the cut-off for starts: a start stamped at or before it is
         * refused. An untagged stop raises it, so a stop stamped 1000 refuses a queued start
         * stamped 900 but lets one stamped 1001 through.
         */
        @JvmField val startGate = StartGate()

        /**
         * Case-insensitive key=value or key: value redaction. Group 1 keeps the key name and the
         * replacement always writes "=", so "Token: abc123, x" becomes "Token=<redacted>, x". A
         * JSON pair such as "password":"abc" is not matched here, because the closing quote sits
         * between the key and the colon.
         */
        @JvmField val secretPattern = Regex(
            "(?i)(password|token|secret|private[_-]?key|access[_-]?token)\\s*[:=]\\s*[^\\s,;]+",
        )
        /**
         * Group 1 spans the quoted key, the colon and the opening quote of the value. The value up
         * to its closing quote is consumed, so {"password":"abc"} becomes
         * {"password":"<redacted>"}. Values that contain an escaped quote stop at that quote.
         */
        @JvmField val jsonSecretPattern = Regex(
            "(?i)(\\\"(?:password|token|secret|private_key|access_token)\\\"\\s*:\\s*\\\")" +
                "[^\\\"]*\\\"",
        )
        /**
         * writeDebugMessage tests this against the lowercased message. Only lines containing one
         * of these words are logged at all.
         */
        @JvmField val diagnosticPattern = Regex(
            "(?i)(error|failed|timeout|timed out|drop|lost|quic|hysteria|udp|daltarex-race)",
        )

        init {
            Pattern.compile("(?:^|\\s)target=((?:\\d{1,3}\\.){3}\\d{1,3}:\\d{1,5})(?:\\s|\$)")
            Pattern.compile("(?:^|\\s)ordinal=(\\d+)(?:\\s|\$)")
            Pattern.compile("(?:^|\\s)cycle_id=(\\d+)(?:\\s|\$)")
            Pattern.compile("(?:^|\\s)timer_cancelled=(true|false)(?:\\s|\$)")
            Pattern.compile("(?:^|\\s)preferred=(true|false)(?:\\s|\$)")
            Pattern.compile("(?:^|\\s)packet metadata direction=(in|out)(?:\\s|\$)")
            Pattern.compile("(?:^|\\s)udp_payload_bytes=(\\d+)(?:\\s|\$)")
            Pattern.compile("(?:^|\\s)udp_datagram_bytes=(\\d+)(?:\\s|\$)")
            Pattern.compile("(?:^|\\s)delta_ms=(\\d+)(?:\\s|\$)")
            Pattern.compile("(?:^|\\s)t_mono_ns=(-?\\d+)(?:\\s|\$)")
            Pattern.compile("(?i)\\bmatch\\[(\\d+)\\]\\s+(.*\\bnetwork=tcp\\b.*)=>\\s*(reject\\b|route\\(game-transport\\))\\s*\$")
            Pattern.compile("(?i)match\\[\\d+\\]\\s+network=udp\\s+(?:port=19081\\s+=>\\s+route\\(game-transport|port=9339\\s+=>\\s+route\\(game-race)(?:,|\\))")
            Pattern.compile("(?i)match\\[\\d+\\].*package_name=com\\.supercell\\.brawlstars.*=>\\s*route\\(game-race\\)")
            Pattern.compile("(?i)hysteria2\\[game-transport\\].*outbound packet connection")
            Pattern.compile("daltarex-race stats flow_ordinal=(\\d+) direct_sent=(\\d+) direct_rx=(\\d+) direct_first_wins=(\\d+) mow_sent=(\\d+) mow_rx=(\\d+) mow_first_wins=(\\d+) duplicate_responses=(\\d+) stale=(\\d+) invalid=(\\d+) rx_queue_drops=(\\d+) delivery_queue_drops=(\\d+) direct_errors=(\\d+) direct_dial_errors=(\\d+) direct_write_errors=(\\d+) direct_read_errors=(\\d+) direct_last_write_errno=(\\d+) direct_last_read_errno=(\\d+) mow_errors=(\\d+) mow_dial_errors=(\\d+) mow_write_errors=(\\d+) mow_read_errors=(\\d+) mow_last_write_errno=(\\d+) mow_last_read_errno=(\\d+) path_queue_drops=(\\d+) read_delivered=(\\d+)")
            listOf(
                "flow_ordinal", "direct_sent", "direct_rx", "direct_first_wins", "mow_sent", "mow_rx",
                "mow_first_wins", "duplicate_responses", "stale", "invalid", "rx_queue_drops", "delivery_queue_drops",
                "direct_errors", "direct_dial_errors", "direct_write_errors", "direct_read_errors",
                "direct_last_write_errno", "direct_last_read_errno", "mow_errors", "mow_dial_errors",
                "mow_write_errors", "mow_read_errors", "mow_last_write_errno", "mow_last_read_errno",
                "path_queue_drops", "read_delivered",
            )
        }

        /**
         * Moves the tracked underlying network to null, but only when the given network is still
         * the tracked one and the callback still belongs to the current monitor, so losing some
         * other network changes nothing. The monitor check runs a second time under underlyingLock
         * because the monitor fields change under monitorLock, not under these locks. Returns the
         * new generation, or null when the request is stale.
         */
        @JvmStatic fun advanceGenerationForCallback(
            service: DaltaRexVpnService,
            callback: ConnectivityManager.NetworkCallback,
            epoch: Long,
            network: Network?,
        ): Long? = synchronized(service.callbackLock) {
            if (service.isMonitorCurrent(callback, epoch)) {
                synchronized(service.underlyingLock) {
                    if (service.isMonitorCurrent(callback, epoch) &&
                        service.underlyingNetwork == network
                    ) {
                        service.advanceGeneration(null)
                    } else {
                        null
                    }
                }
            } else {
                null
            }
        }

        /**
         * Returns the current generation only if the given network is still the tracked one; null
         * tells the caller that its network has been replaced.
         */
        @JvmStatic fun generationForNetwork(
            service: DaltaRexVpnService,
            network: Network?,
        ): Long? = synchronized(service.underlyingLock) {
            if (network == service.underlyingNetwork) {
                service.underlyingGeneration
            } else {
                null
            }
        }

        /**
         * Switches the tracked network to the given one whenever the callback is current, even if
         * it is the same network. advanceGeneration then clears the bound record, so the next
         * notifyUnderlyingNetwork applies it again.
         */
        @JvmStatic fun advanceGenerationIfCurrent(
            service: DaltaRexVpnService,
            callback: ConnectivityManager.NetworkCallback,
            epoch: Long,
            network: Network?,
        ): Long? = synchronized(service.callbackLock) {
            if (service.isMonitorCurrent(callback, epoch)) {
                synchronized(service.underlyingLock) {
                    if (service.isMonitorCurrent(callback, epoch)) {
                        service.advanceGeneration(network)
                    } else {
                        null
                    }
                }
            } else {
                null
            }
        }

        /**
         * Requires internet access and a non-VPN network. Both NOT_VPN and the VPN transport are
         * checked, so the tunnel's own network never qualifies as an underlay.
         */
        @JvmStatic fun isUsableCapabilities(c: NetworkCapabilities): Boolean =
            c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                !c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)

        /**
         * Adds a VALIDATED requirement on top of isUsableCapabilities and labels the transport.
         * The first match wins, so a network that reports both Wi-Fi and cellular is labelled
         * "wifi". Any other transport returns null from the whole function, not just from the
         * when.
         */
        @JvmStatic fun underlyingInfoFor(
            network: Network,
            c: NetworkCapabilities?,
        ): Pair<Network, String>? {
            if (c == null || !isUsableCapabilities(c)) return null
            if (!c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return null
            return Pair(network, when {
                c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                else -> return null
            })
        }

        /**
         * Records the fence in pendingStop, arms StopTimeoutTask on the main thread 2.5 s later
         * and posts StopTask to the lifecycle thread; both tasks share one latch. The default
         * fence is evaluated on each call, so it captures the session counter at the moment stop
         * is requested.
         */
        @JvmStatic fun stopVpn(
            service: DaltaRexVpnService,
            reason: String,
            notify: Boolean = true,
            fence: StopFence = StopFence(sessionCounter.get()),
            onStopped: () -> Unit = {},
        ) {
            service.pendingStop = fence
            val completion = StopLatch()
            val timeout = StopTimeoutTask(completion, reason, service, fence)
            service.mainHandler.postDelayed(timeout, 2500L)
            service.lifecycleHandler.post(
                StopTask(service, reason, notify, fence, completion, timeout, onStopped),
            )
        }
    }

    /**
     * Cleared by stopService.
     */
    @Volatile
    var pendingConfig: String? = null
    /**
     * The newest start or bootstrap accepted by onStartCommand. Its fence session is read by
     * stopSelfIfIdle, and its requestTimeNanos lets an untagged stop that is older than this start
     * be ignored.
     */
    @Volatile @JvmField
    var pendingBootstrap: AcceptedVpnStart? = null
    @Volatile
    var pendingStop: StopFence? = null
    /**
     * Rate-limit state for writeDebugMessage, guarded by debugLogLock. A window lasts 10 s and
     * allows at most 24 lines.
     */
    var lastDebugLogTime = 0L
    var debugLogCount = 0
    /**
     * The last interface handed to the libbox listener, guarded by interfaceLock.
     * publishDefaultInterface compares against it to skip duplicate updates.
     */
    @JvmField var lastInterfaceInfo: PublishedDefaultInterface? = null
    /**
     * Created in onCreate; touching these before onCreate throws because they are lateinit.
     */
    lateinit var lifecycleThread: HandlerThread
    lateinit var lifecycleHandler: Handler
    @Volatile @JvmField var destroyed = false
    /**
     * The live TUN descriptor. When it is null, underlying-network updates and retries are
     * skipped.
     */
    @Volatile @JvmField var tunDescriptor: ParcelFileDescriptor? = null
    @Volatile @JvmField var commandServer: CommandServer? = null
    @Volatile var restarting = false
    var lowLatencyWifiLock: WifiManager.WifiLock? = null
    var highPerfWifiLock: WifiManager.WifiLock? = null
    /**
     * The one scheduled default-monitor retry, guarded by monitorLock. The runnable compares
     * itself with this field to learn whether it is still the scheduled one.
     */
    var pendingMonitorRetry: Runnable? = null
    /**
     * The listener, callback, thread and handler of the current default-network monitor. They are
     * written together under monitorLock and cleared together by closeDefaultInterfaceMonitor.
     */
    @Volatile var defaultInterfaceListener: InterfaceUpdateListener? = null
    @Volatile var defaultNetworkCallback: DefaultNetworkCallback? = null
    @Volatile var monitorThread: HandlerThread? = null
    @Volatile var monitorHandler: Handler? = null
    /**
     * Monitor epoch. It rises each time a monitor is started or closed, so callbacks that carry an
     * older epoch fail isMonitorCurrent.
     */
    @Volatile var monitorGeneration = 0L
    var underlyingThread: HandlerThread? = null
    var underlyingHandler: Handler? = null
    /**
     * Guarded by underlyingLock. It rises whenever the tracked underlying network is replaced, and
     * pending retries carry the value they were scheduled under.
     */
    var underlyingGeneration = 0L
    /**
     * Index into underlyingRetryDelays, and the elapsedRealtime at which the current 16 s retry
     * window began; 0 means no window is open yet.
     */
    var retryAttempt = 0
    var retryWindowStart = 0L
    var pendingUnderlyingRetry: Runnable? = null
    /**
     * The network last passed successfully to setUnderlyingNetworks, paired with boundGeneration,
     * where -1 means nothing is bound. Used to skip redundant system calls.
     */
    var boundNetwork: Network? = null
    @Volatile var underlyingNetwork: Network? = null
    @Volatile @JvmField var stopping = false
    @Volatile @JvmField var startRequested = false
    @Volatile @JvmField var startId = 0
    /**
     * When set, openTun keeps the old TUN open until the new one is established and closes it
     * afterwards.
     */
    @Volatile @JvmField var handoverPending = false
    /**
     * Fallback network and capabilities. capabilitiesFor uses them when networkStates has no
     * snapshot, and bindUnderlyingSocket uses them when the underlying network is not usable.
     */
    @Volatile @JvmField var defaultNetwork: Network? = null
    @Volatile @JvmField var defaultCapabilities: NetworkCapabilities? = null
    /**
     * While true, bindUnderlyingSocket binds outbound sockets to a physical network, and
     * startDefaultMonitor pins the underlying network to defaultNetwork.
     */
    @Volatile @JvmField var handoverActive = false
    @JvmField var handoverTimeout: DelayedTask? = null
    @Volatile @JvmField var dnsOnly = false

    @JvmField val stateLock = Any()
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    val dnsTransportLazy = lazy { DnsTransport(this) }
    val connectivityLazy = lazy { getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager }
    val monitorLock = Any()
    /**
     * Backoff for monitor registration retries. Attempt n uses index n-1, clamped to the last
     * entry, so attempt 1 waits 250 ms and attempt 9 or later waits 30 s.
     */
    val monitorRetryDelays = longArrayOf(250, 500, 1_000, 2_000, 5_000, 10_000, 30_000)
    val underlyingLock = Any()
    val callbackLock = Any()
    /**
     * Eight retry delays that sum to 15 900 ms, trimmed by the 16 s window. After the first seven
     * (7 900 ms) about 8 100 ms remain, so the last 8 000 ms delay is used in full unless
     * processing took more than 100 ms, in which case it is cut to whatever remains.
     */
    val underlyingRetryDelays = longArrayOf(50, 100, 250, 500, 1_000, 2_000, 4_000, 8_000)
    /**
     * Per-network capability and link snapshots, read under interfaceLock and cleared when the
     * monitor closes. Insertion order is kept.
     */
    @JvmField val networkStates = LinkedHashMap<Network, NetworkSnapshot>()
    @JvmField val interfaceLock = Any()
    var boundGeneration = -1L
    val handoverClaimed = AtomicBoolean(false)
    val handoverBound = AtomicBoolean(false)
    /**
     * Tracks attempt ids: accept refuses ones already seen, and started and stopped record their
     * outcomes. capacity is 16, and trim bounds the stopped set after each addition.
     */
    @JvmField val bootstrapAttempts = AttemptTracker().apply {
        capacity = 16
        started = LinkedHashSet<String>()
        stopped = LinkedHashSet<String>()
    }
    val debugLogLock = Any()

    /**
     * Reads volatile fields without a lock, so a true result can go stale at once. Callers repeat
     * the check under the lock that guards their next step.
     */
    fun isMonitorCurrent(callback: ConnectivityManager.NetworkCallback, epoch: Long): Boolean =
        !stopping && monitorGeneration == epoch && defaultNetworkCallback === callback &&
            defaultInterfaceListener != null

    /**
     * True only while nothing has replaced the network since the caller captured the generation,
     * and no stop is running.
     */
    fun isUnderlyingCurrent(network: Network?, epoch: Long): Boolean =
        synchronized(underlyingLock) {
            epoch == underlyingGeneration && network == underlyingNetwork && !stopping
        }

    /**
     * Callers must hold underlyingLock. It resets the retry budget and window, cancels any pending
     * retry, and forgets the bound record, so even the same network is applied again on the next
     * notify. Returns the new generation for callers to carry.
     */
    fun advanceGeneration(network: Network?): Long {
        underlyingGeneration += 1
        retryAttempt = 0
        retryWindowStart = 0L
        pendingUnderlyingRetry?.let { underlyingHandler?.removeCallbacks(it) }
        pendingUnderlyingRetry = null
        underlyingNetwork = network
        boundNetwork = null
        boundGeneration = -1L
        return underlyingGeneration
    }

    /**
     * Takes callbackLock before underlyingLock, the same order notifyUnderlyingNetwork uses, so
     * the two cannot deadlock.
     */
    fun resetUnderlyingGeneration(network: Network?): Long =
        synchronized(callbackLock) {
            synchronized(underlyingLock) {
                advanceGeneration(network)
            }
        }

    fun currentUnderlyingGeneration(): Long =
        synchronized(underlyingLock) { underlyingGeneration }

    fun connectivityManager(): ConnectivityManager = connectivityLazy.value

    fun dnsTransport(): DnsTransport = dnsTransportLazy.value

    fun reportNetworkStatus() {
        applicationContext.packageName
    }

    /**
     * Off Wi-Fi, never hold a lock. In DNS-only mode, always hold one. A package name ending in
     * ".staging" opts out; otherwise a lock is held only on API 29 and newer.
     */
    fun shouldHoldWifiLock(onWifi: Boolean): Boolean {
        if (!onWifi) return false
        if (dnsOnly) return true
        if (packageName.endsWith(".staging")) return false
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    /**
     * Re-creating the channel with the same id is allowed on Android 8+, so this may run on every
     * start. FLAG_IMMUTABLE is required for PendingIntents on Android 12+. startForeground must
     * follow startForegroundService promptly, which is why onStartCommand calls this before
     * posting any work.
     */
    fun showForegroundNotification(text: String?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "daltarex_vpn_service",
                "DaltaRex VPN",
                NotificationManager.IMPORTANCE_LOW,
            )
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(channel)
        }
        val activity = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, "daltarex_vpn_service")
            .setContentTitle("DaltaRex")
            .setContentText(text ?: "Ускорение игр запущено")
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setContentIntent(activity)
            .setOngoing(true)
            .build()
        startForeground(9923, notification)
    }

    /**
     * Starts the lifecycle thread, which runs start, bootstrap and stop tasks in order, and a
     * background-priority thread for underlying-network retries. instance is published before
     * either thread exists.
     */
    override fun onCreate() {
        super.onCreate()
        packageName
        instance = this
        val handlerThread = HandlerThread(
            "daltarex-vpn-lifecycle",
        )
        handlerThread.start()
        lifecycleThread = handlerThread
        lifecycleHandler = Handler(lifecycleThread.looper)
        val networkThread = HandlerThread(
            "daltarex-underlying-network",
            android.os.Process.THREAD_PRIORITY_BACKGROUND,
        )
        networkThread.start()
        underlyingThread = networkThread
        underlyingHandler = Handler(networkThread.looper)
    }

    /**
     * Stores startId so stopSelfIfIdle can use it. Every branch returns START_NOT_STICKY, so after
     * the process is killed the system does not redeliver a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        this.startId = startId
        when (intent?.action) {
            ACTION_BOOTSTRAP -> {
                val serviceIntent = intent ?: return START_NOT_STICKY
                val attempt = serviceIntent.getStringExtra(EXTRA_BOOTSTRAP_ATTEMPT)
                    ?: "bootstrap-$startId"
                // A missing timestamp is stamped now and written back into the intent before the
                // copy in AcceptedVpnStart is made. A later requeueStart therefore keeps the
                // original request time and stays correctly ordered against stops.
                val requestedAt = serviceIntent.getLongExtra(
                    EXTRA_START_REQUEST_TIME_NANOS,
                    0L,
                ).takeIf { it > 0 } ?: run {
                    val now = SystemClock.elapsedRealtimeNanos()
                    serviceIntent.putExtra(EXTRA_START_REQUEST_TIME_NANOS, now)
                    now
                }
                // Refuses a request no newer than the latest stop. For example, a stop that raised
                // the gate to 1000 rejects a request stamped 1000 or earlier.
                if (requestedAt <= startGate.latestRequestedAtNanos) {
                    stopSelfIfIdle(startId)
                    return START_NOT_STICKY
                }
                if (!bootstrapAttempts.accept(attempt)) {
                    stopSelfIfIdle(startId)
                    return START_NOT_STICKY
                }
                // A new session id; the fence links any later stop or timeout to this bootstrap.
                val fence = StopFence(sessionCounter.incrementAndGet())
                pendingBootstrap = AcceptedVpnStart(
                    Intent(serviceIntent), fence, requestedAt,
                )
                showForegroundNotification("Передаём VPN-подключение DaltaRex")
                // The typed getParcelableExtra exists only from API 33; older releases use the
                // deprecated untyped form.
                val network = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    serviceIntent.getParcelableExtra(
                        EXTRA_BOOTSTRAP_NETWORK,
                        Network::class.java,
                    )
                } else {
                    @Suppress("DEPRECATION")
                    serviceIntent.getParcelableExtra<Network>(EXTRA_BOOTSTRAP_NETWORK)
                }
                val capabilities = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    serviceIntent.getParcelableExtra(
                        EXTRA_BOOTSTRAP_CAPABILITIES,
                        NetworkCapabilities::class.java,
                    )
                } else {
                    @Suppress("DEPRECATION")
                    serviceIntent.getParcelableExtra<NetworkCapabilities>(EXTRA_BOOTSTRAP_CAPABILITIES)
                }
                // Network work is done on the lifecycle thread; onStartCommand runs on the main
                // thread and returns at once.
                lifecycleHandler.post(
                    BootstrapWorker(
                        this, attempt, network, capabilities,
                        fence, 1,
                    ),
                )
                return START_NOT_STICKY
            }

            // A start without a config is dropped without calling stopSelfIfIdle.
            ACTION_START -> {
                val serviceIntent = intent ?: return START_NOT_STICKY
                val configJson = serviceIntent.getStringExtra(EXTRA_CONFIG)
                    ?: return START_NOT_STICKY
                val startAttempt = serviceIntent.getStringExtra(EXTRA_START_ATTEMPT)
                    ?: "legacy-$startId"
                val requestedAt = serviceIntent.getLongExtra(
                    EXTRA_START_REQUEST_TIME_NANOS,
                    0L,
                ).takeIf { it > 0 } ?: run {
                    val now = SystemClock.elapsedRealtimeNanos()
                    serviceIntent.putExtra(EXTRA_START_REQUEST_TIME_NANOS, now)
                    now
                }
                if (requestedAt <= startGate.latestRequestedAtNanos) {
                    stopSelfIfIdle(startId)
                    return START_NOT_STICKY
                }
                if (!bootstrapAttempts.accept(startAttempt)) {
                    stopSelfIfIdle(startId)
                    return START_NOT_STICKY
                }
                // Same gating and fencing as bootstrap. A later start supersedes pendingBootstrap,
                // so stopSelfIfIdle sees the newest session.
                val fence = StopFence(sessionCounter.incrementAndGet())
                pendingBootstrap = AcceptedVpnStart(
                    Intent(serviceIntent), fence, requestedAt,
                )
                showForegroundNotification(null)
                val dnsOnly = serviceIntent.getBooleanExtra(EXTRA_DNS_ONLY, false)
                lifecycleHandler.post(
                    StartServiceTask(
                        this, configJson, startAttempt,
                        dnsOnly, fence,
                    ),
                )
                return START_NOT_STICKY
            }

            // A blank or whitespace-only reason falls back to "user_request".
            ACTION_STOP -> {
                val serviceIntent = intent ?: return START_NOT_STICKY
                val reason = serviceIntent.getStringExtra(EXTRA_STOP_REASON)
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?: "user_request"
                val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    serviceIntent.getParcelableExtra(
                        EXTRA_STOP_RESULT,
                        ResultReceiver::class.java,
                    )
                } else {
                    @Suppress("DEPRECATION")
                    serviceIntent.getParcelableExtra<ResultReceiver>(EXTRA_STOP_RESULT)
                }
                // Unlike the start branches, a missing stop time is not written back; it is only
                // used here.
                val requestedAt = serviceIntent.getLongExtra(
                    EXTRA_STOP_REQUEST_TIME_NANOS,
                    0L,
                ).takeIf { it > 0 } ?: SystemClock.elapsedRealtimeNanos()
                // A stop tagged with an attempt other than the current one never reaches stopVpn.
                // An attempt that never started is added to stopped. Stopped attempts return at
                // once; an attempt that started but was not stopped only triggers stopSelfIfIdle.
                val attempt = serviceIntent.getStringExtra(EXTRA_STOP_ATTEMPT)
                if (attempt != null && bootstrapAttempts.current != attempt) {
                    if (attempt !in bootstrapAttempts.started) {
                        bootstrapAttempts.stopped.add(attempt)
                        bootstrapAttempts.trim(bootstrapAttempts.stopped)
                    }
                    if (attempt !in bootstrapAttempts.stopped) {
                        stopSelfIfIdle(startId)
                    }
                    return START_NOT_STICKY
                }
                // An untagged stop older than the pending start is dropped; for example, a start
                // stamped 500 survives a stop stamped 400. A newer stop raises the gate, so starts
                // queued before it are refused.
                if (attempt == null) {
                    if (requestedAt < (pendingBootstrap?.requestTimeNanos ?: 0L)) {
                        return START_NOT_STICKY
                    }
                    if (requestedAt > startGate.latestRequestedAtNanos) {
                        startGate.latestRequestedAtNanos = requestedAt
                    }
                }
                // The fence takes the current session, so it covers every start accepted so far.
                stopVpn(
                    this, reason, fence = StopFence(sessionCounter.get()),
                    onStopped = { result.sendResult() },
                )
                return START_NOT_STICKY
            }

            ACTION_STAGE_NETWORK_STATUS -> {
                reportNetworkStatus()
                return START_NOT_STICKY
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Stops only when no stop, start, restart, libbox server or TUN is active, and the pending
     * start's session has been overtaken by a newer one. stopSelfResult does nothing unless
     * startId is the most recent one delivered, so a newer start request keeps the service alive.
     */
    fun stopSelfIfIdle(startId: Int) {
        val idle = !stopping && !startRequested && !restarting && commandServer == null && tunDescriptor == null
        val pendingSession = pendingBootstrap?.fence?.sessionId
        val currentSession = sessionCounter.get()
        if (idle && (pendingSession == null || pendingSession != currentSession)) {
            stopSelfResult(startId)
        }
    }

    /**
     * Runs stopService synchronously on the calling thread with a 2.5 s watchdog on the main
     * thread. If the finally block is the first to set the latch flag, it removes the watchdog; if
     * something else set the flag first, the watchdog is left in place.
     */
    fun stopWithTimeout(reason: String, fence: StopFence) {
        val completion = StopLatch()
        val fired = completion.flag
        val timeout = DelayedTask(
            completion, reason, this, 12,
        )
        mainHandler.postDelayed(timeout, 2500L)
        try {
            stopService(reason, false, fence)
        } finally {
            if (fired.compareAndSet(false, true)) {
                mainHandler.removeCallbacks(timeout)
            }
        }
    }

    /**
     * stopping is set first so monitor callbacks, retries and isUnderlyingCurrent bail out while
     * teardown runs. The TUN closes before libbox, and closeService runs before close. Because
     * stopping is still true, the notifyUnderlyingNetwork call inside closeDefaultInterfaceMonitor
     * returns at once. stopping is cleared last so a later start is not refused.
     */
    fun stopService(reason: String, notify: Boolean, fence: StopFence) {
        stopping = true
        startRequested = false
        cancelPendingMonitorRetry()
        Log.w(TAG, "Stopping service reason=$reason")
        restarting = false
        pendingConfig = null
        handoverPending = false
        defaultNetwork = null
        defaultCapabilities = null
        handoverActive = false
        handoverBound.set(false)
        handoverTimeout?.let { lifecycleHandler.removeCallbacks(it) }
        handoverTimeout = null
        // Take-and-clear, so other threads see no TUN before the descriptor is closed.
        val descriptor = tunDescriptor
        tunDescriptor = null
        if (descriptor != null) {
            runCatching { descriptor.close() }.onFailure {
                Log.w(TAG, "Failed to close TUN", it)
            }
        }
        val server = commandServer
        commandServer = null
        if (server != null) {
            try {
                server.closeService()
            } catch (e: Exception) {
                Log.w(TAG, "Failed to close libbox service", e)
            }
        }
        if (server != null) {
            try {
                server.close()
            } catch (e: Exception) {
                Log.w(TAG, "Failed to close command server", e)
            }
        }
        // Waits until no other thread holds the shared VPN state lock.
        synchronized(VpnStateLock.interfaceLock) {}
        try {
            closeDefaultInterfaceMonitor(defaultInterfaceListener)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to close network monitor", e)
        }
        releaseWifiLocks()
        dnsOnly = false
        if (notify) {
            mainHandler.post(VpnStopTask(fence, this, 1))
        }
        stopping = false
    }

    /**
     * Logs the decision, then releases both locks or acquires what is missing. With API 30 and not
     * DNS-only, both locks are requested. With API 34 only the low-latency lock is, since
     * requestHigh needs an API below 34. With API 28 and not DNS-only, requestHigh is false and
     * the later branch adds the high-performance lock.
     */
    fun updateWifiLocks(onWifi: Boolean) {
        packageName.endsWith(".staging")
        val acquire = shouldHoldWifiLock(onWifi)
        val dnsOnly = this.dnsOnly
        val api = Build.VERSION.SDK_INT
        val action = if (acquire) "acquire" else "release"
        val lowHeld = lowLatencyWifiLock?.isHeld == true
        logWifiLock(
            "wifi_lock_decision callback_wifi=$onWifi validated_physical_wifi=false effective_wifi=$onWifi dns_only=" +
                "$dnsOnly api=$api low_enabled=false high_enabled=false action=$action low_held=$lowHeld" +
                " high_held=${highPerfWifiLock?.isHeld == true}",
        )
        // Releasing is always safe to repeat, because the locks are not reference-counted.
        if (!acquire) {
            releaseWifiLocks()
            return
        }
        // If either lock is already held, nothing new is acquired, so two live locks of the same
        // kind never pile up.
        if (!shouldHoldWifiLock(onWifi) || lowLatencyWifiLock?.isHeld == true || highPerfWifiLock?.isHeld == true) {
            logWifiLock(
                "wifi_lock_acquire skipped=policy_or_already_held low_held=${lowLatencyWifiLock?.isHeld == true}" +
                    " high_held=${highPerfWifiLock?.isHeld == true}",
            )
            return
        }
        val manager = getSystemService(WIFI_SERVICE) as? WifiManager
        if (manager == null) {
            logWifiLock("wifi_lock_acquire result=no_wifi_manager")
            return
        }
        val staging = !this.dnsOnly && packageName.endsWith(".staging")
        val requestLow = !staging && api >= Build.VERSION_CODES.Q
        val requestHigh = !staging && api < Build.VERSION_CODES.UPSIDE_DOWN_CAKE && (this.dnsOnly || api >= Build.VERSION_CODES.Q)
        var lowLock: WifiManager.WifiLock? = null
        var highLock: WifiManager.WifiLock? = null
        try {
            // Locks are not reference-counted, so one release frees them however many times
            // acquire ran.
            lowLock = if (requestLow && api >= Build.VERSION_CODES.Q) {
                manager.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "DaltaRex:wifi-low-latency").apply {
                    setReferenceCounted(false)
                    acquire()
                }
            } else {
                null
            }
            @Suppress("DEPRECATION")
            highLock = if (requestHigh && api < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "DaltaRex:wifi-high-perf").apply {
                    setReferenceCounted(false)
                    acquire()
                }
            } else {
                null
            }
            if (!staging && api < Build.VERSION_CODES.Q && highLock == null) {
                @Suppress("DEPRECATION")
                highLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "DaltaRex:wifi-high-perf").apply {
                    setReferenceCounted(false)
                    acquire()
                }
            }
            // The fields are set only after both acquisitions succeed, so they never hold a
            // half-built state.
            lowLatencyWifiLock = lowLock
            highPerfWifiLock = highLock
            logWifiLock(
                "wifi_lock_acquire result=complete requested_low=$requestLow requested_high=$requestHigh" +
                    " low_held=${lowLock?.isHeld == true} high_held=${highLock?.isHeld == true}",
            )
        } catch (e: Exception) {
            // Rolls back any lock that was acquired before the failure and clears both fields,
            // leaving no lock held.
            logWifiLock("wifi_lock_acquire result=error exception=${e.javaClass.simpleName}")
            Log.w("DaltaRex-Network", "Unable to acquire Wi-Fi latency lock", e)
            runCatching {
                lowLock?.let { if (it.isHeld) it.release() }
            }.onFailure {
                Log.w("DaltaRex-Network", "Unable to roll back low-latency Wi-Fi lock", it)
            }
            runCatching {
                highLock?.let { if (it.isHeld) it.release() }
            }.onFailure {
                Log.w("DaltaRex-Network", "Unable to roll back high-performance Wi-Fi lock", it)
            }
            lowLatencyWifiLock = null
            highPerfWifiLock = null
        }
    }

    /**
     * Diagnostics are written only in a package whose name ends in ".staging".
     */
    fun logWifiLock(message: String) {
        if (packageName.endsWith(".staging")) {
            Log.w("DALTAREX-WIFI-LOCK", message)
        }
    }

    /**
     * The fields are cleared before the release calls, so a failure during release leaves no stale
     * reference behind. Each lock is released on its own, so one failure does not stop the other.
     */
    fun releaseWifiLocks() {
        val lowLock = lowLatencyWifiLock
        val highLock = highPerfWifiLock
        lowLatencyWifiLock = null
        highPerfWifiLock = null
        for (lock in listOf(lowLock, highLock)) {
            if (lock != null) {
                try {
                    if (lock.isHeld) {
                        lock.release()
                    }
                } catch (e: Exception) {
                    Log.w("DaltaRex-Network", "Unable to release Wi-Fi lock", e)
                }
            }
        }
    }

    /**
     * Forwards the default physical interface to libbox. If the network is a VPN,
     * lastInterfaceInfo is reset so the next physical publish is never treated as unchanged.
     * Duplicates match on handle, epoch, generation, transport flags and name; force skips that
     * check. Currency is checked again after the interface lookup, and the record is stored before
     * the listener is called.
     */
    fun publishDefaultInterface(
        network: Network,
        linkProperties: LinkProperties,
        capabilities: NetworkCapabilities,
        callback: ConnectivityManager.NetworkCallback,
        epoch: Long,
        generation: Long,
        force: Boolean,
    ) {
        if (!isMonitorCurrent(callback, epoch) || !isUnderlyingCurrent(network, generation)) return
        val listener = defaultInterfaceListener ?: return
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        ) {
            reportNetworkStatus()
            synchronized(interfaceLock) {
                lastInterfaceInfo = null
            }
            return
        }
        val isWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        val isCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        val interfaceName = linkProperties.interfaceName ?: ""
        val unchanged = synchronized(interfaceLock) {
            val last = lastInterfaceInfo
            last != null && last.networkHandle == network.networkHandle && last.callbackEpoch == epoch &&
                last.generation == generation && last.wifi == isWifi && last.cellular == isCellular &&
                last.interfaceName == interfaceName
        }
        if (unchanged && !force) {
            reportNetworkStatus()
            return
        }
        // An interface without a name is published as name "" with index -1, and it is recorded,
        // so repeats of it are also suppressed.
        if (interfaceName.isEmpty()) {
            reportNetworkStatus()
            if (isMonitorCurrent(callback, epoch) && isUnderlyingCurrent(network, generation)) {
                val published = PublishedDefaultInterface(
                    network.networkHandle, epoch, generation, isWifi, isCellular, "", -1,
                )
                synchronized(interfaceLock) {
                    lastInterfaceInfo = published
                }
                listener.updateDefaultInterface("", -1, false, false)
            }
            return
        }
        // A failed or empty NetworkInterface lookup leaves the index at -1; the name is still
        // published.
        var interfaceIndex = -1
        try {
            NetworkInterface.getByName(interfaceName)?.let { interfaceIndex = it.index }
        } catch (ignored: Exception) {
        }
        if (isMonitorCurrent(callback, epoch) && isUnderlyingCurrent(network, generation)) {
            val published = PublishedDefaultInterface(
                network.networkHandle, epoch, generation, isWifi, isCellular, interfaceName, interfaceIndex,
            )
            synchronized(interfaceLock) {
                lastInterfaceInfo = published
            }
            listener.updateDefaultInterface(interfaceName, interfaceIndex, false, false)
            reportNetworkStatus()
        }
    }

    /**
     * Publishes again from the cached snapshot. Both capabilities and link properties must be
     * present, otherwise nothing is sent.
     */
    fun republishDefaultInterface(
        network: Network,
        generation: Long,
        callback: ConnectivityManager.NetworkCallback,
        epoch: Long,
        force: Boolean,
    ) {
        if (!isMonitorCurrent(callback, epoch) || !isUnderlyingCurrent(network, generation)) return
        val state = synchronized(interfaceLock) {
            if (isMonitorCurrent(callback, epoch) && isUnderlyingCurrent(network, generation)) {
                val snapshot = networkStates[network]
                val capabilities = snapshot?.capabilities
                val linkProperties = snapshot?.linkProperties
                if (capabilities != null && linkProperties != null) capabilities to linkProperties else null
            } else {
                null
            }
        } ?: return
        if (isMonitorCurrent(callback, epoch) && isUnderlyingCurrent(network, generation)) {
            publishDefaultInterface(network, state.second, state.first, callback, epoch, generation, force)
        }
    }

    /**
     * Applies the network to the tunnel through setUnderlyingNetworks. callbackLock stops two
     * callers from interleaving apply and record. When the same network and generation are already
     * bound, or the request is stale, the result is null and the method returns quietly. Success
     * resets the retry budget; failure schedules a retry.
     */
    fun notifyUnderlyingNetwork(network: Network?, generation: Long) {
        if (tunDescriptor == null || stopping) return
        val result = synchronized(callbackLock) {
            val alreadyApplied = synchronized(underlyingLock) {
                generation == underlyingGeneration && network == underlyingNetwork &&
                    network == boundNetwork && boundGeneration == generation && !stopping
            }
            if (alreadyApplied) {
                null
            } else {
                applyUnderlyingNetworks(network, generation)?.also { applied ->
                    if (applied.isSuccess) {
                        // The bound record is updated only if no newer generation replaced the
                        // network while setUnderlyingNetworks ran.
                        synchronized(underlyingLock) {
                            if (generation == underlyingGeneration && network == underlyingNetwork) {
                                boundNetwork = network
                                boundGeneration = generation
                            }
                        }
                    }
                }
            }
        } ?: return
        if (result.isSuccess) {
            synchronized(underlyingLock) {
                if (generation == underlyingGeneration && network == underlyingNetwork) {
                    retryAttempt = 0
                    retryWindowStart = 0L
                    pendingUnderlyingRetry?.let { underlyingHandler?.removeCallbacks(it) }
                    pendingUnderlyingRetry = null
                }
            }
        }
        result.exceptionOrNull()?.let {
            Log.w("DaltaRex-Network", "Unable to update VPN underlying network", it)
            scheduleUnderlyingRetry(network, generation)
        }
    }

    /**
     * Returns null when the request is stale or no TUN exists. A null array tells VpnService to
     * follow the system default network. A false return is turned into an exception so that it
     * takes the retry path.
     */
    fun applyUnderlyingNetworks(network: Network?, generation: Long): Result<Unit>? {
        val current = synchronized(underlyingLock) {
            generation == underlyingGeneration && network == underlyingNetwork && !stopping && tunDescriptor != null
        }
        if (!current) return null
        return runCatching {
            if (!setUnderlyingNetworks(network?.let { arrayOf(it) })) {
                throw IllegalStateException("setUnderlyingNetworks returned false")
            }
        }
    }

    /**
     * Keeps at most one retry pending for the current generation and network. Skips when there is
     * no TUN, a stop is running, or a null network has no monitor to follow it. Gives up after
     * eight attempts or once the 16 s window has passed.
     */
    fun scheduleUnderlyingRetry(network: Network?, generation: Long) {
        lateinit var retry: Runnable
        synchronized(underlyingLock) {
            if (tunDescriptor == null || stopping || (network == null && defaultInterfaceListener == null) ||
                generation != underlyingGeneration || network != underlyingNetwork || pendingUnderlyingRetry != null
            ) {
                return
            }
            val handler = underlyingHandler ?: return
            if (retryAttempt >= underlyingRetryDelays.size) {
                Log.w("DaltaRex-Network", "Underlying network retry budget exhausted generation=$generation")
                return
            }
            val now = SystemClock.elapsedRealtime()
            if (retryWindowStart == 0L) {
                retryWindowStart = now
            }
            val elapsed = now - retryWindowStart
            val remaining = 16_000L - elapsed.coerceAtLeast(0L)
            if (remaining <= 0L) {
                Log.w("DaltaRex-Network", "Underlying network retry window exhausted generation=$generation")
                return
            }
            val delay = minOf(underlyingRetryDelays[retryAttempt], remaining)
            retryAttempt++
            retry = Runnable {
                synchronized(underlyingLock) {
                    if (pendingUnderlyingRetry !== retry) return@Runnable
                    pendingUnderlyingRetry = null
                }
                notifyUnderlyingNetwork(network, generation)
            }
            pendingUnderlyingRetry = retry
            // postDelayed returns false when the looper has quit; clearing the field then lets a
            // later call schedule again.
            if (!handler.postDelayed(retry, delay)) {
                pendingUnderlyingRetry = null
                Log.w("DaltaRex-Network", "Unable to schedule underlying network retry")
            }
        }
    }

    /**
     * The requested network wins if it is usable and validated. Otherwise the cached snapshots are
     * ranked: the tracked underlying network first, then Wi-Fi, ethernet, cellular. With Wi-Fi A
     * and tracked cellular B, B is chosen, because being current outranks transport. Throws if no
     * candidate exists.
     */
    fun selectPhysicalUnderlay(network: Network?): Pair<Network, String> {
        if (network != null) {
            underlyingInfoFor(network, capabilitiesFor(network))?.let { return it }
        }
        val candidates = synchronized(interfaceLock) {
            val list = ArrayList<Pair<Network, String>>()
            for ((key, state) in networkStates) {
                // Capabilities are copied, so ranking never shares the cached object with other
                // threads.
                underlyingInfoFor(key, state.capabilities?.let { NetworkCapabilities(it) })?.let { list.add(it) }
            }
            list
        }
        return candidates.minWithOrNull(
            compareBy<Pair<Network, String>>(
                { if (it.first == underlyingNetwork) 0 else 1 },
                {
                    when (it.second) {
                        "wifi" -> 0
                        "ethernet" -> 1
                        else -> 2
                    }
                },
            ),
        ) ?: throw IllegalStateException("No validated physical underlay is available for VPN handover")
    }

    /**
     * Does nothing outside handover. It uses the underlying network, falling back to
     * defaultNetwork; each must pass isUsableCapabilities, and otherwise it throws.
     * ParcelFileDescriptor.fromFd duplicates the descriptor, so use{} closes only the duplicate
     * and the caller's fd stays open and bound.
     */
    fun bindUnderlyingSocket(fd: Int) {
        if (!handoverActive) return
        val (network, capabilities) = underlyingNetwork?.let { network ->
            capabilitiesFor(network)?.let { network to it }
        }?.takeIf { isUsableCapabilities(it.second) }
            ?: defaultNetwork?.let { network ->
                capabilitiesFor(network)?.let { network to it }
            }?.takeIf { isUsableCapabilities(it.second) }
            ?: throw IllegalStateException("Physical underlay is not ready for VPN handover")
        ParcelFileDescriptor.fromFd(fd).use { descriptor ->
            network.bindSocket(descriptor.fileDescriptor)
        }
        // compareAndSet marks the first successful bind of the handover; later binds leave the
        // flag unchanged.
        if (handoverBound.compareAndSet(false, true) &&
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        ) {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        }
    }

    /**
     * Returns a copy of the snapshot capabilities, or of defaultCapabilities when this is the
     * default network, else null. The system is never queried here.
     */
    fun capabilitiesFor(network: Network): NetworkCapabilities? {
        val cached = synchronized(interfaceLock) {
            networkStates[network]?.capabilities?.let { NetworkCapabilities(it) }
        }
        if (cached != null) return cached
        if (network == defaultNetwork) {
            return defaultCapabilities?.let { NetworkCapabilities(it) }
        }
        return null
    }

    /**
     * The field is taken under monitorLock and the callback is removed outside it, so no lock is
     * held while the handler is touched.
     */
    fun cancelPendingMonitorRetry() {
        val runnable = synchronized(monitorLock) {
            val pending = pendingMonitorRetry
            pendingMonitorRetry = null
            pending
        }
        if (runnable != null) {
            lifecycleHandler.removeCallbacks(runnable)
        }
    }

    /**
     * Sends a copy of the accepted intent again, with its stamped request time and attempt id. A
     * failure is logged and not rethrown.
     */
    fun requeueStart(accepted: AcceptedVpnStart, label: String) {
        try {
            val intent = Intent(accepted.intent)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
            Log.w(TAG, "Re-queued VPN start $label")
        } catch (e: Exception) {
            Log.e(TAG, "Unable to re-queue VPN start $label", e)
        }
    }

    /**
     * With the flag set, the list is narrowed to one fixed package name; otherwise every package
     * GameAppFilter returns is kept.
     */
    fun installedGamePackages(brawlStarsOnly: Boolean): ArrayList<String> {
        val packages = GameAppFilter.getInstalledGamePackages(packageManager)
        if (!brawlStarsOnly) return packages
        return packages.filterTo(ArrayList()) { it == "com.supercell.brawlstars" }
    }

    /**
     * Tells libbox that no system proxy is available or enabled.
     */
    override fun getSystemProxyStatus(): SystemProxyStatus {
        val status = SystemProxyStatus()
        status.setAvailable(false)
        status.setEnabled(false)
        return status
    }

    /**
     * Lists every non-VPN network for libbox. Capabilities come from the snapshot, then the cache,
     * then the system; link properties come from the snapshot, then the system. Networks without
     * both, without an interface name, or without a matching java.net interface are skipped. Type
     * codes are 0 for Wi-Fi, 1 for cellular, 2 for ethernet and 3 for anything else.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val physicalInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
        val result = ArrayList<io.nekohasekai.libbox.NetworkInterface>()
        for (network in connectivityManager().allNetworks) {
            val snapshot = synchronized(interfaceLock) {
                networkStates[network]?.let { it.capabilities to it.linkProperties }
            }
            val caps = snapshot?.first?.let { NetworkCapabilities(it) }
                ?: capabilitiesFor(network)
                ?: runCatching { connectivityManager().getNetworkCapabilities(network) }.getOrNull()
                ?: continue
            val linkProperties = snapshot?.second
                ?: runCatching { connectivityManager().getLinkProperties(network) }.getOrNull()
                ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            ) {
                continue
            }
            val name = linkProperties.interfaceName ?: continue
            val physical = physicalInterfaces.find { it.name == name } ?: continue
            val networkInterface = io.nekohasekai.libbox.NetworkInterface()
            networkInterface.name = name
            networkInterface.index = physical.index
            // An MTU read failure is logged and the interface is still listed.
            try {
                networkInterface.mtu = physical.mtu
            } catch (e: Exception) {
                Log.w("DaltaRex-Network", "Unable to read MTU for $name", e)
            }
            networkInterface.dnsServer = StringListIterator(
                linkProperties.dnsServers.mapNotNull { it.hostAddress },
            )
            networkInterface.type = when {
                caps.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI,
                ) -> 0

                caps.hasTransport(
                    NetworkCapabilities.TRANSPORT_CELLULAR,
                ) -> 1

                caps.hasTransport(
                    NetworkCapabilities.TRANSPORT_ETHERNET,
                ) -> 2

                else -> 3
            }
            // IPv6 addresses are rebuilt from raw bytes so the scope suffix is dropped;
            // "fe80::1%wlan0" with prefix 64 becomes "fe80::1/64".
            networkInterface.addresses = StringListIterator(
                physical.interfaceAddresses.map {
                    if (it.address is Inet6Address) {
                        "${InetAddress.getByAddress(it.address.address).hostAddress}/${it.networkPrefixLength.toInt()}"
                    } else {
                        "${it.address.hostAddress}/${it.networkPrefixLength.toInt()}"
                    }
                },
            )
            // UP and RUNNING are set only when the network has internet capability; the other
            // flags copy the java.net interface.
            networkInterface.flags =
                (if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) OsConstants.IFF_UP or OsConstants.IFF_RUNNING else 0) or
                    (if (physical.isLoopback) OsConstants.IFF_LOOPBACK else 0) or
                    (if (physical.isPointToPoint) OsConstants.IFF_POINTOPOINT else 0) or
                    (if (physical.supportsMulticast()) OsConstants.IFF_MULTICAST else 0)
            networkInterface.metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            result += networkInterface
        }
        result.joinToString { it.name }
        return NetworkInterfaceListIterator(result)
    }

    /**
     * Messages that are empty or have no diagnostic keyword are dropped. The window restarts after
     * 10 s, allowing 24 lines each. Lines are redacted by both secret patterns, then cut to 768
     * characters. A line is logged at WARN when it contains a keyword from the list, so one that
     * matches only "daltarex-race" is logged at INFO.
     */
    override fun writeDebugMessage(message: String?) {
        val trimmed = message?.trim() ?: ""
        if (trimmed.isEmpty()) return
        val lower = trimmed.lowercase(Locale.ROOT)
        reportNetworkStatus()
        if (!diagnosticPattern.containsMatchIn(lower)) return
        val now = SystemClock.elapsedRealtime()
        synchronized(debugLogLock) {
            val last = lastDebugLogTime
            if (last == 0L || now - last >= 10_000L) {
                lastDebugLogTime = now
                debugLogCount = 0
            }
            // The 25th line within a window is dropped before any redaction work is done.
            if (debugLogCount >= 24) return
            debugLogCount++
        }
        val redacted = secretPattern.replace(trimmed, "\$1=<redacted>")
        val redactedJson = jsonSecretPattern.replace(redacted, "\$1<redacted>\\\"")
        val line = redactedJson.take(768)
        val warn = listOf("error", "failed", "timeout", "timed out", "drop", "lost", "quic", "hysteria", "udp")
            .any { lower.contains(it) }
        Log.println(if (warn) Log.WARN else Log.INFO, "DaltaRex-Libbox", line)
    }

    override fun underNetworkExtension(): Boolean =
        false

    override fun includeAllNetworks(): Boolean =
        false

    override fun usePlatformAutoDetectInterfaceControl(): Boolean =
        true

    override fun localDNSTransport(): LocalDNSTransport =
        dnsTransport()

    /**
     * Below API 29, getConnectionOwnerUid is unavailable, which is why findConnectionOwner throws
     * there; libbox is told to read /proc instead.
     */
    override fun useProcFS(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    /**
     * Builds the tunnel from libbox's options and returns the raw fd; this service keeps the
     * descriptor and closes it on stop. A null options object returns -1. A non-null prepare
     * result means the user has not granted VPN consent.
     */
    override fun openTun(options: TunOptions?): Int {
        options ?: return -1
        if (VpnService.prepare(this) != null) {
            throw IllegalStateException("android: missing VPN permission")
        }
        options.mtu
        options.autoRoute
        val builder = Builder().setSession("DaltaRex-VPN")
            .setMtu(options.mtu)

        options.inet4Address?.also { iter ->
            while (iter.hasNext()) {
                val p = iter.next()
                builder.addAddress(p.address(), p.prefix())
            }
        }
        options.inet6Address?.also { iter ->
            while (iter.hasNext()) {
                val p = iter.next()
                builder.addAddress(p.address(), p.prefix())
            }
        }

        if (!dnsOnly) {
            var hasIpv4 = false
            options.inet4RouteAddress?.also { iter ->
                while (iter.hasNext()) {
                    val p = iter.next()
                    builder.addRoute(p.address(), p.prefix()); hasIpv4 = true
                }
            }
            if (!hasIpv4) {
                options.inet4RouteRange?.also { iter ->
                    while (iter.hasNext()) {
                        val p = iter.next()
                        builder.addRoute(p.address(), p.prefix()); hasIpv4 = true
                    }
                }
            }
            if (!hasIpv4) {
                builder.addRoute("0.0.0.0", 0)
            }
            options.inet6RouteRange?.also { iter ->
                while (iter.hasNext()) {
                    val p = iter.next()
                    builder.addRoute(p.address(), p.prefix())
                }
            }
        }

        // DNS-only mode needs a DNS address and adds a host route to it (4 bytes gives /32,
        // otherwise /128), so only DNS traffic enters the tunnel. A failure aborts DNS-only mode;
        // full mode continues without DNS.
        try {
            val dnsAddress = options.dnsServerAddress?.value?.trim()?.takeIf { it.isNotEmpty() }
            if (dnsOnly && dnsAddress.isNullOrEmpty()) {
                Log.e(TAG, "DNS-only profile did not provide a synthetic DNS address")
                return -1
            }
            if (!dnsAddress.isNullOrEmpty()) {
                builder.addDnsServer(dnsAddress)
                if (dnsOnly) {
                    val syntheticDns = InetAddress.getByName(dnsAddress)
                    builder.addRoute(
                        syntheticDns,
                        if (syntheticDns.address.size == 4) 32 else 128,
                    )
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to configure DNS route", e)
            if (dnsOnly) return -1
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
        // The tunnel starts with the currently tracked underlay, or the system default when it is
        // null.
        val network = synchronized(underlyingLock) { underlyingNetwork }
        builder.setUnderlyingNetworks(network?.let { arrayOf(it) })
        // DNS-only mode: allowFamily keeps IPv6 traffic from being blocked when the tunnel has no
        // IPv6 address. Full mode: only the listed apps are routed. An empty list returns -1,
        // because with no allowed app Android would route every app.
        if (dnsOnly) {
            builder.allowFamily(OsConstants.AF_INET6)
        } else {
            val allowedApps = installedGamePackages(false)
            for (packageName in allowedApps) builder.addAllowedApplication(packageName)
            reportNetworkStatus()
            if (allowedApps.isEmpty()) {
                Log.e(TAG, "No supported mobile games are installed")
                return -1
            }
            reportNetworkStatus()
        }
        val descriptor = builder.establish() ?: throw IllegalStateException("android: failed to establish TUN")
        // Only a handover keeps the previous TUN; it is closed once the new descriptor is stored,
        // so traffic is never left without a tunnel.
        val previousTun = if (handoverPending) {
            tunDescriptor
        } else {
            null
        }
        tunDescriptor = descriptor
        if (previousTun != null && previousTun !== descriptor) {
            handoverPending = false
            handoverTimeout?.let { lifecycleHandler.removeCallbacks(it) }
            handoverTimeout = null
            runCatching { previousTun.close() }.onFailure {
                Log.w(TAG, "Failed to close handover TUN", it)
            }
        }
        // Wi-Fi locks are released once the tunnel is up. A retry is queued so the underlay is
        // applied to the new TUN; if the network and generation change between these two reads,
        // the retry is skipped.
        updateWifiLocks(false)
        scheduleUnderlyingRetry(
            underlyingNetwork,
            currentUnderlyingGeneration(),
        )
        return descriptor.fd
    }

    /**
     * Always throws, so libbox requests to bind a socket to a specific network fail.
     */
    override fun autoDetectInterfaceControlForNetwork(fd: Int, transport: String) {
        applicationContext
        throw IllegalStateException(
            "android: explicit physical-network binding is restricted to a staging or Coliseum build",
        )
    }

    /**
     * protect keeps the socket's traffic out of the tunnel, and during handover the socket is also
     * bound to a physical network. Either failure throws back into libbox.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        if (!protect(fd)) {
            throw IllegalStateException("android: failed to protect outbound socket")
        }
        bindUnderlyingSocket(fd)
        reportNetworkStatus()
    }

    /**
     * Requires API 29 and both addresses. A uid of -1 means no owner was found. userName is the
     * first package for the uid, or empty; all packages that share the uid are listed.
     */
    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String?,
        sourcePort: Int,
        destinationAddress: String?,
        destinationPort: Int,
    ): ConnectionOwner {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw IllegalStateException("android: connection owner lookup requires Android 10 or newer")
        }
        if (sourceAddress == null) {
            throw IllegalArgumentException("android: missing source address")
        }
        if (destinationAddress == null) {
            throw IllegalArgumentException("android: missing destination address")
        }

        val uid = connectivityManager().getConnectionOwnerUid(
            ipProtocol,
            InetSocketAddress(sourceAddress, sourcePort),
            InetSocketAddress(destinationAddress, destinationPort),
        )
        if (uid == -1) {
            throw IllegalStateException("android: connection owner not found")
        }

        val packages = packageManager.getPackagesForUid(uid) ?: emptyArray()
        return ConnectionOwner()
            .also { it.userId = uid }
            .also { it.userName = packages.firstOrNull().orEmpty() }
            .also { it.setAndroidPackageNames(StringListIterator(packages.asList())) }
    }

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
        startDefaultMonitor(listener, 0)
    }

    /**
     * Replaces any existing monitor; attempt 0 is a fresh call and also cancels pending retries.
     * Closing resets the underlay to null, and during handover it is then pinned back to
     * defaultNetwork. Each monitor gets its own thread and epoch, and the callback is published
     * only if no newer monitor appeared in the meantime.
     */
    fun startDefaultMonitor(listener: InterfaceUpdateListener?, attempt: Int) {
        listener ?: return
        if (attempt == 0) cancelPendingMonitorRetry()
        defaultInterfaceListener?.let { closeDefaultInterfaceMonitor(it) }
        if (handoverActive) {
            val handover = defaultNetwork
            if (handover != null) {
                val generation = resetUnderlyingGeneration(handover)
                dnsTransport().setPreferredNetwork(handover)
                notifyUnderlyingNetwork(handover, generation)
            }
        }
        val thread = HandlerThread(
            "daltarex-default-network",
        )
        thread.start()
        val handler = Handler(thread.looper)
        val epoch = synchronized(monitorLock) {
            monitorGeneration += 1
            defaultInterfaceListener = listener
            monitorThread = thread
            monitorHandler = handler
            monitorGeneration
        }
        val callback = DefaultNetworkCallback(this, epoch, listener)
        val published = synchronized(monitorLock) {
            if (monitorGeneration == epoch && defaultInterfaceListener === listener) {
                defaultNetworkCallback = callback
                true
            } else {
                false
            }
        }
        if (!published) {
            handler.removeCallbacksAndMessages(null)
            thread.quitSafely()
            return
        }
        // API 26+ delivers callbacks on the monitor thread, API 24–25 on the main thread, and
        // older releases use a network request for internet, unrestricted, non-VPN networks.
        val sdk = Build.VERSION.SDK_INT
        val api = when {
            sdk >= Build.VERSION_CODES.O -> "registerDefaultNetworkCallback(handler)"
            sdk >= Build.VERSION_CODES.N -> "registerDefaultNetworkCallback"
            else -> "requestNetwork-legacy"
        }
        try {
            when {
                sdk >= Build.VERSION_CODES.O -> connectivityManager().registerDefaultNetworkCallback(
                    callback,
                    handler,
                )

                sdk >= Build.VERSION_CODES.N -> connectivityManager()
                    .registerDefaultNetworkCallback(callback)

                else -> connectivityManager().requestNetwork(
                    NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(),
                    callback,
                )
            }
        } catch (error: Exception) {
            // Any registration error tears down the monitor first. Only a SecurityException is
            // swallowed and retried with backoff, so the tunnel stays up; other errors are
            // rethrown.
            if (isMonitorCurrent(callback, epoch)) closeDefaultInterfaceMonitor(listener)
            if (error !is SecurityException) throw error
            Log.w(
                "DaltaRex-Network",
                "Default-interface monitor registration rejected api=$api sdk=" +
                    "${Build.VERSION.SDK_INT} uid=${android.os.Process.myUid()} " +
                    "error=${error.javaClass.simpleName} detail=${error.message}; keeping tunnel and retrying",
            )
            scheduleMonitorRetry(listener, attempt + 1)
            return
        }
        // If the monitor was closed or replaced during registration, the new callback is
        // unregistered so it cannot leak.
        if (!isMonitorCurrent(callback, epoch)) {
            try {
                connectivityManager().unregisterNetworkCallback(callback)
            } catch (ignored: Exception) {
            }
        }
        cancelPendingMonitorRetry()
    }

    /**
     * Refuses to retry while stopping, after destroy, without a libbox server, or when a retry is
     * already pending. The runnable checks its own identity before it runs, so cancelled retries
     * do nothing.
     */
    fun scheduleMonitorRetry(listener: InterfaceUpdateListener, attempt: Int) {
        val index = (attempt - 1).coerceAtLeast(0).coerceAtMost(monitorRetryDelays.lastIndex)
        val delay = monitorRetryDelays[index]
        lateinit var retry: Runnable
        synchronized(monitorLock) {
            if (stopping || destroyed || commandServer == null || pendingMonitorRetry != null) {
                return
            }
            retry = Runnable {
                synchronized(monitorLock) {
                    if (pendingMonitorRetry !== retry) return@Runnable
                    pendingMonitorRetry = null
                }
                startDefaultMonitor(listener, attempt)
            }
            pendingMonitorRetry = retry
        }
        if (!lifecycleHandler.postDelayed(retry, delay)) {
            synchronized(monitorLock) {
                if (pendingMonitorRetry === retry) {
                    pendingMonitorRetry = null
                }
            }
            Log.w("DaltaRex-Network", "Unable to schedule default-interface monitor retry")
        }
    }

    /**
     * A close for a listener other than the current one is ignored, while null closes whatever is
     * current. The epoch is bumped so in-flight callbacks go stale. The underlay is reset to null
     * and snapshots are cleared only if no newer monitor has started since. The callback is
     * unregistered and its thread quits outside the lock.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
        val callback: DefaultNetworkCallback?
        val handler: Handler?
        val thread: HandlerThread?
        val generation: Long
        synchronized(monitorLock) {
            if (listener != null && defaultInterfaceListener != null && defaultInterfaceListener !== listener) return
            monitorGeneration += 1
            defaultInterfaceListener = null
            reportNetworkStatus()
            callback = defaultNetworkCallback
            handler = monitorHandler
            thread = monitorThread
            defaultNetworkCallback = null
            monitorHandler = null
            monitorThread = null
            generation = monitorGeneration
        }
        // This nests callbackLock and underlyingLock, then interfaceLock, inside monitorLock,
        // which fixes the lock order for the whole service.
        val clearedGeneration = synchronized(monitorLock) {
            if (monitorGeneration == generation && defaultInterfaceListener == null) {
                resetUnderlyingGeneration(null).also {
                    dnsTransport().setPreferredNetwork(null)
                    synchronized(interfaceLock) {
                        networkStates.clear()
                        lastInterfaceInfo = null
                    }
                }
            } else {
                null
            }
        }
        clearedGeneration?.let { notifyUnderlyingNetwork(null, it) }
        if (callback != null) {
            try {
                connectivityManager().unregisterNetworkCallback(callback)
            } catch (ignored: Exception) {
            }
        }
        handler?.removeCallbacksAndMessages(null)
        thread?.quitSafely()
    }

    /**
     * No Wi-Fi state and no extra certificates are supplied to libbox.
     */
    override fun readWIFIState(): WIFIState? {
        return null
    }

    override fun systemCertificates(): StringIterator? {
        return null
    }

    /**
     * Drops the cached DNS state and zeroes its timestamp.
     */
    override fun clearDNSCache() {
        val transport = dnsTransport()
        transport.underlyingNetwork = null
        transport.underlyingNetworkTime = 0L
    }

    override fun sendNotification(notification: io.nekohasekai.libbox.Notification?) = Unit
    override fun setSystemProxyEnabled(enabled: Boolean) = Unit
    override fun serviceReload() = Unit

    /**
     * destroyed is set first, so scheduleMonitorRetry refuses new retries. The threads quit only
     * inside onStopped, after the stop task has run on the lifecycle thread.
     */
    override fun onDestroy() {
        destroyed = true
        stopVpn(this, "service_destroy", false, onStopped = {
            VpnServiceTask(this, 2).invoke()
        })
        super.onDestroy()
    }

    /**
     * Called when the system revokes the VPN; the stop runs with notification enabled.
     */
    override fun onRevoke() {
        stopVpn(this, "vpn_revoked")
        super.onRevoke()
    }

    /**
     * A stop requested by libbox is ignored while a stop is already under way, so teardown does
     * not run twice.
     */
    override fun serviceStop() {
        if (stopping) return
        stopVpn(this, "libbox_service_stop")
    }
}
