/*
 * Tests DaltaRexVpnService directly: it receives start, stop, bootstrap and status intents built
 * as MainActivity builds them, or has the libbox platform methods called on a running instance.
 * The tests then inspect the TUN the shadow builder recorded, the VPN networks connectivity holds
 * for this app's uid, the running libbox server and the log. Each test boots the device, zeros the
 * static start gate and grants VPN consent; teardown stops any service still running, waits for
 * its static instance to clear, then resets the other-VPN setting. Private members such as the
 * libbox running server, the shadow's interface name and link map, TunOptions's JSON constructor
 * and the proxy status fields are read through reflection.
 */
package ru.daltarex.daltarex_flutter_app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.ResultReceiver
import android.os.SystemClock
import android.system.OsConstants
import android.util.Log
import host.Device
import host.ShadowConnectivity
import host.ShadowVpnBuilder
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.TunOptions
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.StandardProtocolFamily
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!

    @Before
    fun boot() {
        Device.boot()
        // The gate is static, so it is zeroed here in case an earlier test's stop raised it.
        DaltaRexVpnService.startGate.latestRequestedAtNanos = 0L
        // A null prepare result grants VPN consent for every test unless a test changes it.
        ShadowVpnService.setPrepareResult(null)
    }

    /** Stops a service a test left running, so its threads and the static instance do not leak. */
    @After
    fun shutDown() {
        if (service() != null) {
            context.stopService(Intent(context, DaltaRexVpnService::class.java))
            Device.runUntil({ DaltaRexVpnService.instance == null }, 5_000)
        }
        System.clearProperty(ShadowConnectivity.OTHER_VPN)
        ShadowConnectivity.reset()
    }

    // Intents from the app and the system

    @Test
    fun startBringsUpLibboxAndATunForInstalledGamesOnlyAndStopConfirmsAndClosesBoth() {
        // Two packages are installed, but only GAME must end up among the allowed applications.
        install(GAME, "com.example.notes")
        val startedAt = start("s1")
        val service = awaitRunning()
        val tun = ShadowVpnBuilder.established!!
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), tun.addresses)
        assertEquals(listOf("10.0.0.0/8", "2001:db8::/32"), tun.routes)
        assertEquals(listOf("172.19.0.2"), tun.dnsServers)
        assertEquals(listOf(GAME), tun.allowedApplications)
        // The service's command server must be the same object libbox reports as its running
        // server.
        assertSame(service.commandServer, runningLibboxServer())
        assertEquals(1, ourVpnNetworks())

        // The STOP carries a ResultReceiver; the test waits until exactly one result, code 1, has
        // arrived and the static instance is gone.
        val codes = CopyOnWriteArrayList<Int>()
        send(DaltaRexVpnService.ACTION_STOP) { putExtra(DaltaRexVpnService.EXTRA_STOP_RESULT, recorder(codes)) }
        assertTrue(Device.runUntil({ codes == listOf(1) && DaltaRexVpnService.instance == null }, 5_000))
        assertEquals(0, ourVpnNetworks())
        assertNull(runningLibboxServer())
        assertNull(service())

        // The stop raised the gate: a start requested before it is refused and the service goes away.
        val sessions = DaltaRexVpnService.sessionCounter.get()
        // Passing at = startedAt dates this start before the stop, so the gate refuses it: the
        // session counter stays the same and the established TUN is still the old one.
        start("s2", at = startedAt)
        assertTrue(Device.runUntil({ service() == null && ShadowVpnBuilder.established === tun }, 2_000))
        assertEquals(sessions, DaltaRexVpnService.sessionCounter.get())
    }

    @Test
    fun dnsOnlyStartRoutesOnlyTheDnsHostAndAllowsIpv6WithoutAllowedApps() {
        install(GAME)
        start("d1", dnsOnly = true)
        awaitRunning()
        val tun = ShadowVpnBuilder.established!!
        // dnsOnly routes only the single DNS host, and allowing AF_INET6 lets IPv6 traffic bypass
        // the TUN instead of being blocked.
        assertEquals(listOf("172.19.0.2/32"), tun.routes)
        assertEquals(listOf(OsConstants.AF_INET6), tun.allowedFamilies)
        // dnsOnly sets no allowed applications, so the TUN is not limited to GAME.
        assertTrue(tun.allowedApplications.isEmpty())
    }

    @Test
    fun startWithoutAnInstalledGameOpensNoTunAndStopsWithItsFailureReason() {
        // No game is installed here, so the service logs why and stops with reason start_failure
        // before any TUN is built.
        start("n1")
        assertTrue(Device.runUntil({ logged("Stopping service reason=start_failure") && service() == null }, 5_000))
        assertNull(ShadowVpnBuilder.established)
        assertTrue(logged("No supported mobile games are installed"))
        assertEquals(0, ourVpnNetworks())
    }

    @Test
    fun repeatedAttemptForeignStopAndStaleUntaggedStopLeaveTheSessionRunning() {
        install(GAME)
        // Three requests must leave the session alone: a repeat START with the same attempt id, a
        // STOP naming another attempt, and an untagged STOP dated one nanosecond before the start.
        val startedAt = start("a1")
        val service = awaitRunning()
        val tun = service.tunDescriptor
        val sessions = DaltaRexVpnService.sessionCounter.get()

        start("a1")
        send(DaltaRexVpnService.ACTION_STOP) { putExtra(DaltaRexVpnService.EXTRA_STOP_ATTEMPT, "other") }
        send(DaltaRexVpnService.ACTION_STOP) {
            putExtra(DaltaRexVpnService.EXTRA_STOP_REQUEST_TIME_NANOS, startedAt - 1)
        }
        // After one tick the session counter, the instance, the descriptor and the VPN network
        // count must all be unchanged, and no stop may be pending.
        Device.tick()

        assertEquals(sessions, DaltaRexVpnService.sessionCounter.get())
        assertNull(service.pendingStop)
        assertSame(service, service())
        assertSame(tun, service.tunDescriptor)
        assertEquals(1, ourVpnNetworks())
    }

    @Test
    fun bootstrapBuildsTheHandoverTunThatTheNextStartSwapsForTheLibboxTun() {
        install(GAME)
        bootstrap("b1")
        val service = awaitHandover()
        val handover = ShadowVpnBuilder.established!!
        // The hand-over TUN is pinned to the physical network sent in the intent, uses one host
        // address per family (/32 and /128), routes everything, and allows only GAME.
        assertArrayEquals(arrayOf(connectivity.activeNetwork), handover.underlyingNetworks)
        assertEquals(listOf("10.251.254.1/32", "fd73:6e65:646e::1/128"), handover.addresses)
        assertEquals(listOf("0.0.0.0/0", "::/0"), handover.routes)
        assertEquals(listOf(GAME), handover.allowedApplications)
        // The timeout runnable is kept so the test can run it by hand after the takeover.
        val timeout = service.handoverTimeout!!

        start("s1")
        // The next START replaces the hand-over TUN with the libbox TUN in the same service
        // instance, which then holds one VPN network and no pending timeout.
        assertTrue(Device.runUntil({ isRunning(service) && ShadowVpnBuilder.established !== handover }, 5_000))
        assertSame(ShadowVpnBuilder.established!!.descriptor, service.tunDescriptor)
        assertEquals(1, ourVpnNetworks())
        assertNull(service.handoverTimeout)

        // The hand-over's timeout, had it already been queued, no longer stops the taken-over session.
        timeout.run()
        assertTrue(isRunning(service))
    }

    @Test
    fun bootstrapTimeoutStopsAHandoverThatNothingTookOver() {
        install(GAME)
        bootstrap("b1")
        val service = awaitHandover()
        // The timeout is posted at once on the lifecycle handler rather than after its delay; with
        // nothing taking over, it stops the service with reason bootstrap_timeout.
        service.lifecycleHandler.post(service.handoverTimeout!!)
        assertTrue(Device.runUntil({ service() == null && DaltaRexVpnService.instance == null }, 5_000))
        assertTrue(logged("Stopping service reason=bootstrap_timeout"))
        assertEquals(0, ourVpnNetworks())
    }

    @Test
    fun networkStatusIsHarmlessWhileLibboxServiceStopAndRevokeStop() {
        install(GAME)
        start("r1")
        val first = awaitRunning()
        // A network-status intent on a running session must neither stop it nor queue a stop.
        send(DaltaRexVpnService.ACTION_STAGE_NETWORK_STATUS)
        Device.tick()
        assertTrue(isRunning(first))
        assertNull(first.pendingStop)

        // serviceStop() is called as libbox would call it; it and onRevoke each stop the service
        // with their own logged reason and release the VPN network.
        first.serviceStop()
        assertTrue(Device.runUntil({ service() == null && ourVpnNetworks() == 0 }, 5_000))
        assertTrue(logged("Stopping service reason=libbox_service_stop"))

        start("r2")
        val second = awaitRunning()
        // The second start gets a new service instance, not the stopped one.
        assertNotSame(first, second)
        second.onRevoke()
        assertTrue(Device.runUntil({ service() == null && ourVpnNetworks() == 0 }, 5_000))
        assertTrue(logged("Stopping service reason=vpn_revoked"))
    }

    // The libbox platform interface, called on the running service as libbox would

    @Test
    fun openTunNeedsConsentAndADnsAddressInDnsOnlyModeAndRoutesAllIpv4WithoutRoutes() {
        install(GAME)
        val service = bareService()
        // A non-null prepare intent means consent is missing, so openTun throws; with consent
        // back, null options give -1.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        assertThrows(IllegalStateException::class.java) { service.openTun(tunOptions("172.19.0.1/30")) }
        ShadowVpnService.setPrepareResult(null)
        assertEquals(-1, service.openTun(null))

        service.dnsOnly = true
        // In dnsOnly mode, options with only an IPv6 address are refused with -1 before any TUN is
        // built.
        assertEquals(-1, service.openTun(tunOptions("fdfe:dcba:9876::1/126")))
        assertNull(ShadowVpnBuilder.established)

        service.dnsOnly = false
        // Options without route addresses make the TUN route all of IPv4, and the TUN is not
        // marked metered.
        assertTrue(service.openTun(tunOptions("172.19.0.1/30")) >= 0)
        assertEquals(listOf("0.0.0.0/0"), ShadowVpnBuilder.established!!.routes)
        assertFalse(ShadowVpnBuilder.established!!.metered)
    }

    @Test
    fun getInterfacesListsThePhysicalInterfaceAndSkipsVpnNetworks() {
        System.setProperty(ShadowConnectivity.OTHER_VPN, "true")
        ShadowConnectivity.reset()
        val name = hostInterfaceName()
        // The other app's VPN sits on a real interface too, so only its VPN capabilities can exclude it.
        val vpn = connectivity.allNetworks.single {
            connectivity.getNetworkCapabilities(it)!!.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
        // Reflection reaches the shadow's private links map to give the other app's VPN network
        // the host interface's name.
        @Suppress("UNCHECKED_CAST")
        val links = ShadowConnectivity::class.java.getDeclaredField("links")
            .apply { isAccessible = true }.get(null) as MutableMap<Any, LinkProperties>
        links.getValue(vpn).interfaceName = name

        val listed = bareService().interfaces
        val found = ArrayList<io.nekohasekai.libbox.NetworkInterface>()
        while (listed.hasNext()) found += listed.next()
        assertEquals(listOf(name), found.map { it.name })
        assertEquals(NetworkInterface.getByName(name).index, found[0].index)
        assertEquals(0, found[0].type)
        assertEquals("127.0.0.1", found[0].dnsServer.next())
    }

    @Test
    fun socketCallsFindThisAppAsOwnerProtectAndRefuseExplicitNetworkBinding() {
        val service = bareService()
        // A real loopback TCP connection gives findConnectionOwner a connection to find: its own
        // endpoints resolve to this process's uid, a null address is an argument error, and a
        // remote port that matches no connection is a state error.
        ServerSocketChannel.open(StandardProtocolFamily.INET).use { server ->
            server.bind(InetSocketAddress("127.0.0.1", 0))
            val port = (server.localAddress as InetSocketAddress).port
            SocketChannel.open(StandardProtocolFamily.INET).use { client ->
                client.connect(InetSocketAddress("127.0.0.1", port))
                server.accept().use {
                    val local = (client.localAddress as InetSocketAddress).port
                    val owner = service.findConnectionOwner(6, "127.0.0.1", local, "127.0.0.1", port)
                    assertEquals(Process.myUid(), owner.userId)
                    assertThrows(IllegalArgumentException::class.java) {
                        service.findConnectionOwner(6, null, local, "127.0.0.1", port)
                    }
                    assertThrows(IllegalArgumentException::class.java) {
                        service.findConnectionOwner(6, "127.0.0.1", local, null, port)
                    }
                    assertThrows(IllegalStateException::class.java) {
                        service.findConnectionOwner(6, "127.0.0.1", local, "127.0.0.1", port + 1)
                    }
                }
            }
        }
        // autoDetectInterfaceControl(3) returns normally, while
        // autoDetectInterfaceControlForNetwork is refused with an IllegalStateException.
        service.autoDetectInterfaceControl(3)
        assertThrows(IllegalStateException::class.java) { service.autoDetectInterfaceControlForNetwork(3, "wifi") }
    }

    @Test
    fun defaultInterfaceMonitorPublishesThePhysicalInterfaceToTheListener() {
        val service = bareService()
        val updates = CopyOnWriteArrayList<Pair<String, Int>>()
        // The listener records each interface name with its index; the other two values are
        // ignored.
        val listener = InterfaceUpdateListener { name, index, _, _ -> updates += name to index }
        service.startDefaultInterfaceMonitor(listener)
        assertTrue(Device.runUntil({ updates.isNotEmpty() }, 2_000))
        val name = hostInterfaceName()
        assertEquals(name to NetworkInterface.getByName(name).index, updates[0])
        // While the monitor runs, underlyingNetwork is the active network; closing the monitor
        // clears both it and the callback.
        assertEquals(connectivity.activeNetwork, service.underlyingNetwork)

        service.closeDefaultInterfaceMonitor(listener)
        assertNull(service.defaultNetworkCallback)
        assertNull(service.underlyingNetwork)
    }

    @Test
    fun writeDebugMessageKeepsDiagnosticLinesRedactsSecretsAndLimitsEachWindowTo24() {
        val service = bareService()
        service.writeDebugMessage("dial ok to example")
        service.writeDebugMessage("udp error Token: abc123, {\"password\":\"hunter2\",\"user\":\"bob\"}")
        service.writeDebugMessage("daltarex-race stats flow_ordinal=1")
        // "dial ok to example" is never logged, since lines[0] is the udp error; the race-stats
        // line and quic drop 0 to 21 fill the 24 places, so quic drop 22 to 29 are dropped.
        repeat(30) { service.writeDebugMessage("quic drop $it") }

        val lines = ShadowLog.getLogsForTag("DaltaRex-Libbox")
        assertEquals(24, lines.size)
        // The token value and the JSON password value are both replaced by <redacted>, the user
        // field is kept, and the line is logged at WARN.
        assertEquals("udp error Token=<redacted>, {\"password\":\"<redacted>\",\"user\":\"bob\"}", lines[0].msg)
        assertEquals(Log.WARN, lines[0].type)
        assertEquals(Log.INFO, lines[1].type)
        assertEquals("quic drop 21", lines.last().msg)

        // Once the 10 s window has passed, lines are logged again.
        service.lastDebugLogTime = SystemClock.elapsedRealtime() - 10_000L
        service.writeDebugMessage("quic drop again")
        assertEquals("quic drop again", ShadowLog.getLogsForTag("DaltaRex-Libbox").last().msg)
    }

    @Test
    fun clearDnsCacheDropsTheCachedNetworkAndNoSystemProxyIsOffered() {
        val service = bareService()
        val lookup = ExchangeContext()
        // A real lookup of localhost through the local DNS transport caches its network; the test
        // waits for either an answer or an rcode.
        service.localDNSTransport().lookup(lookup, "ip4", "localhost")
        assertTrue(Device.runUntil({ lookup.answer != null || lookup.rcode != null }, 5_000))
        assertEquals(connectivity.activeNetwork, service.dnsTransport().underlyingNetwork)

        // clearDNSCache drops the cached network and sets its time back to 0.
        service.clearDNSCache()
        assertNull(service.dnsTransport().underlyingNetwork)
        assertEquals(0L, service.dnsTransport().underlyingNetworkTime)

        // The system proxy status reports neither available nor enabled; both fields are private,
        // so they are read through reflection.
        val proxy = service.systemProxyStatus
        assertEquals(false, field(proxy, "available"))
        assertEquals(false, field(proxy, "enabled"))
    }

    private fun service(): DaltaRexVpnService? = Device.service(DaltaRexVpnService::class.java)

    /**
     * Every intent goes through startForegroundService with an explicit component, so extras are
     * applied to the intent before it is sent.
     */
    private fun send(action: String, extras: Intent.() -> Unit = {}) {
        context.startForegroundService(Intent(context, DaltaRexVpnService::class.java).setAction(action).apply(extras))
    }

    /** Sends START as MainActivity does; returns its request time. */
    private fun start(attempt: String, dnsOnly: Boolean = false, at: Long = SystemClock.elapsedRealtimeNanos()): Long {
        // at defaults to now, so a test can pass an earlier time to get a start that the gate
        // refuses.
        send(DaltaRexVpnService.ACTION_START) {
            putExtra(DaltaRexVpnService.EXTRA_CONFIG, CONFIG)
            putExtra(DaltaRexVpnService.EXTRA_DNS_ONLY, dnsOnly)
            putExtra(DaltaRexVpnService.EXTRA_START_ATTEMPT, attempt)
            putExtra(DaltaRexVpnService.EXTRA_START_REQUEST_TIME_NANOS, at)
        }
        return at
    }

    /** Sends BOOTSTRAP on the physical network, as MainActivity does. */
    private fun bootstrap(attempt: String) {
        // The active network and its capabilities travel in the intent, and the hand-over TUN
        // later uses that network as its underlying network.
        val network = connectivity.activeNetwork
        send(DaltaRexVpnService.ACTION_BOOTSTRAP) {
            putExtra(DaltaRexVpnService.EXTRA_BOOTSTRAP_ATTEMPT, attempt)
            putExtra(DaltaRexVpnService.EXTRA_BOOTSTRAP_NETWORK, network)
            putExtra(DaltaRexVpnService.EXTRA_BOOTSTRAP_CAPABILITIES, connectivity.getNetworkCapabilities(network))
            putExtra(DaltaRexVpnService.EXTRA_START_REQUEST_TIME_NANOS, SystemClock.elapsedRealtimeNanos())
        }
    }

    /**
     * Running means a libbox command server and a TUN descriptor both exist and startRequested is
     * false.
     */
    private fun isRunning(service: DaltaRexVpnService) =
        service.commandServer != null && service.tunDescriptor != null && !service.startRequested

    private fun awaitRunning(): DaltaRexVpnService {
        assertTrue(Device.runUntil({ service()?.let { isRunning(it) } == true }, 5_000))
        return service()!!
    }

    /**
     * A hand-over is recognised by its pending timeout.
     */
    private fun awaitHandover(): DaltaRexVpnService {
        assertTrue(Device.runUntil({ service()?.handoverTimeout != null }, 5_000))
        return service()!!
    }

    /** A running service with no session, as after an intent that starts nothing. */
    private fun bareService(): DaltaRexVpnService {
        send(DaltaRexVpnService.ACTION_STAGE_NETWORK_STATUS)
        assertTrue(Device.runUntil({ service() != null }, 2_000))
        return service()!!
    }

    /**
     * Registers each package with the shadow package manager so the service finds it installed.
     */
    private fun install(vararg packages: String) = packages.forEach { name ->
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = name })
    }

    /**
     * Results are delivered through a handler on the main looper and appended to codes.
     */
    private fun recorder(codes: MutableList<Int>) = object : ResultReceiver(Handler(Looper.getMainLooper())) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            codes += resultCode
        }
    }

    /** The VPN networks that the system holds for this app, one per open TUN. */
    private fun ourVpnNetworks() = connectivity.allNetworks.count {
        connectivity.getNetworkCapabilities(it)?.let { c ->
            c.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && c.ownerUid == Process.myUid()
        } == true
    }

    private fun logged(message: String) = ShadowLog.getLogs().any { it.msg == message }

    /**
     * Reads Libbox's private static runningServer, which the tests expect to be null once the
     * service has stopped.
     */
    private fun runningLibboxServer(): Any? =
        Libbox::class.java.getDeclaredMethod("runningServer").apply { isAccessible = true }.invoke(null)

    private fun hostInterfaceName() =
        ShadowConnectivity::class.java.getDeclaredMethod("hostInterfaceName").apply { isAccessible = true }
            .invoke(null) as String

    /**
     * TunOptions is built from JSON through its non-public constructor, with address given as a
     * single string.
     */
    private fun tunOptions(address: String): TunOptions =
        TunOptions::class.java.getDeclaredConstructor(JSONObject::class.java).apply { isAccessible = true }
            .newInstance(JSONObject().put("type", "tun").put("address", address))

    private fun field(target: Any, name: String): Any? =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)

    companion object {
        const val GAME = "com.supercell.brawlstars"
        // Addresses and routes for both IPv4 and IPv6, auto_route on, no DNS server and a single
        // direct outbound.
        const val CONFIG = """{"inbounds":[{"type":"tun","address":["172.19.0.1/30","fdfe:dcba:9876::1/126"],""" +
            """"route_address":["10.0.0.0/8","2001:db8::/32"],"auto_route":true}],""" +
            """"outbounds":[{"type":"direct","tag":"game-transport"}]}"""
    }
}
