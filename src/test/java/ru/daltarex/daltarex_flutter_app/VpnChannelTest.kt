/*
 * Drives the VPN channel methods of MainActivity through Start.call and Start.send, with the VPN
 * service, the builder and connectivity replaced by host shadows whose recorded state the tests
 * inspect. Setup sets GAME as the only installed package through a system property before
 * Device.boot(), zeros the service's static start gate and builds the activity. Teardown stops any
 * running service through stopVpn, stops the local HTTP servers, clears every system property the
 * tests use and resets ShadowConnectivity. The tests cover consent, release of the busy flag,
 * readiness failures, bootstrap hand-over, latency probes, control-plane requests on the physical
 * network and killing game processes.
 */
package ru.daltarex.daltarex_flutter_app

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.os.ParcelFileDescriptor
import app.bridge.VpnPhase
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import host.Device
import host.ShadowConnectivity
import host.ShadowVpnBuilder
import host.Start
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The VPN channel jobs as the Dart side calls them, with the service reached by intents. */
@RunWith(RobolectricTestRunner::class)
class VpnChannelTest {
    private lateinit var activity: MainActivity
    /**
     * HTTP servers made by httpServer; shutDown stops them all so no loopback port stays bound
     * after a test.
     */
    private val servers = mutableListOf<HttpServer>()

    @Before
    fun boot() {
        // The installed-package property is set before Device.boot(); the gate's last request time
        // is zeroed because it is static, and a stop left by an earlier test would otherwise make
        // this test's start look older than that stop.
        System.setProperty(Device.INSTALLED_PACKAGES, GAME)
        DaltaRexVpnService.startGate.latestRequestedAtNanos = 0L
        Device.boot()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun shutDown() {
        // stopVpn is sent only while a service instance exists, and with the activity set as the
        // foreground first.
        Device.foreground = activity
        if (Device.service(DaltaRexVpnService::class.java) != null) {
            call("stopVpn")
        }
        servers.forEach { it.stop(0) }
        // Every property any test may set is cleared here whether or not this test set it, so none
        // leaks into the next test.
        listOf(Device.INSTALLED_PACKAGES, Device.VPN_CONSENT, ShadowConnectivity.OTHER_VPN, READINESS_DNS).forEach(System::clearProperty)
        ShadowConnectivity.reset()
    }

    @Test
    fun startVpnBringsUpTheConfiguredTunAndStopVpnClosesIt() {
        // A null prepare result means VPN consent is already granted, so startVpn goes to the
        // service without asking.
        ShadowVpnService.setPrepareResult(null)
        assertEquals("ok true", call("startVpn", JSONObject().put("config", config())))
        val tun = ShadowVpnBuilder.established
        assertEquals(listOf("172.19.0.1/30"), tun.addresses)
        assertEquals(listOf("10.0.0.0/8"), tun.routes)
        assertEquals(1400, tun.mtu)
        assertEquals(listOf(GAME), tun.allowedApplications)
        assertEquals("ok true", call("isVpnRunning"))
        // The busy flag must be cleared by the time the start has answered.
        assertFalse(activity.vpnBusy.get())

        // The descriptor is open while the session runs and must be closed once stopVpn has
        // answered.
        assertFalse(closed(tun.descriptor))
        assertEquals("ok true", call("stopVpn"))
        assertEquals("ok false", call("isVpnRunning"))
        assertTrue(closed(tun.descriptor))
    }

    @Test
    fun startVpnAsksForConsentOnceAndStartsWhenItIsGranted() {
        // Consent is not granted in this test, so send returns a holder whose answer stays null; a
        // second startVpn while the first waits must be refused with VPN_BUSY.
        val first = Start.send(activity, "startVpn", JSONObject().put("config", config()))
        assertTrue(call("startVpn", JSONObject().put("config", config())).startsWith("error VPN_BUSY"))
        assertEquals(null, first.get())

        // With the activity in the foreground the consent flow goes on, and the first start must
        // then finish with ok true.
        Device.foreground = activity
        assertTrue(Device.runUntil({ first.get() != null }, 20_000))
        assertEquals("ok true", first.get())
        assertEquals(listOf("172.19.0.1/30"), ShadowVpnBuilder.established.addresses)
        assertFalse(activity.vpnBusy.get())
    }

    @Test
    fun startVpnRefusalsReleaseTheBusyFlag() {
        // dnsOnly without a config is refused with BAD_ARGS before any consent step.
        assertTrue(call("startVpn", JSONObject().put("dnsOnly", true)).startsWith("error BAD_ARGS"))

        // With consent denied, two starts in a row must both fail with VPN_PERMISSION_FAILED; if a
        // refusal left the busy flag or pending callback set, the second start would get VPN_BUSY
        // instead.
        System.setProperty(Device.VPN_CONSENT, "deny")
        Device.foreground = activity
        repeat(2) {
            assertTrue(call("startVpn", JSONObject().put("config", config())).startsWith("error VPN_PERMISSION_FAILED"))
        }
        assertFalse(activity.vpnBusy.get())
        assertEquals(null, activity.pendingCallback)
        assertEquals(null, ShadowVpnBuilder.established)
    }

    @Test
    fun startVpnThatNeverComesUpAnswersFalseAfterTheReadinessWait() {
        ShadowVpnService.setPrepareResult(null)
        // A config without a tun inbound leaves libbox without a TUN, so the start fails.
        assertEquals("ok false", call("startVpn", JSONObject().put("config", "{}")))
        // Even a start that fails must release the busy flag and leave no running session behind.
        assertFalse(activity.vpnBusy.get())
        assertEquals("ok false", call("isVpnRunning"))
    }

    @Test
    fun dnsOnlyStartWhoseDnsProbeGetsNoAnswerAnswersFalse() {
        ShadowVpnService.setPrepareResult(null)
        // The setting points the probe at this machine, where no resolver answers on port 53.
        System.setProperty(READINESS_DNS, "127.0.0.1")
        // A dnsOnly start answers false when its DNS readiness probe gets no reply, and the
        // service then goes down, so isVpnRunning turns false within the wait.
        assertEquals("ok false", call("startVpn", JSONObject().put("config", config()).put("dnsOnly", true)))
        assertTrue(Device.runUntil({ call("isVpnRunning") == "ok false" }, 5_000))
    }

    @Test
    fun bootstrapHandsItsTunOverToALaterStart() {
        ShadowVpnService.setPrepareResult(null)
        // With no other VPN reported, the bootstrap is refused with NO_OTHER_VPN unless
        // allowWithoutVpnRecheck skips that check.
        assertTrue(call("startVpnBootstrap").startsWith("error NO_OTHER_VPN"))

        assertEquals("ok true", call("startVpnBootstrap", JSONObject().put("allowWithoutVpnRecheck", true)))
        assertEquals(VpnPhase.BOOTSTRAP, activity.vpnState)
        val handover = ShadowVpnBuilder.established
        assertEquals(listOf(GAME), handover.allowedApplications)
        assertEquals("ok true", call("isVpnRunning"))

        // startVpn answers true while the hand-over TUN is still up; the libbox TUN replaces it
        // later, so the test waits for a new established TUN and then expects the hand-over
        // descriptor closed and the phase ACTIVE.
        assertEquals("ok true", call("startVpn", JSONObject().put("config", config())))
        assertTrue(Device.runUntil({ ShadowVpnBuilder.established !== handover }, 5_000))
        assertEquals(listOf("172.19.0.1/30"), ShadowVpnBuilder.established.addresses)
        assertTrue(closed(handover.descriptor))
        assertEquals(VpnPhase.ACTIVE, activity.vpnState)
        // Once a full session is active, a new bootstrap is refused even with the override flag.
        assertTrue(call("startVpnBootstrap", JSONObject().put("allowWithoutVpnRecheck", true)).startsWith("error VPN_ALREADY_ACTIVE"))
    }

    @Test
    fun startThatFailsAfterABootstrapAnswersFalse() {
        ShadowVpnService.setPrepareResult(null)
        // OTHER_VPN with reset() makes the shadow connectivity report another app's VPN, so the
        // bootstrap passes without allowWithoutVpnRecheck.
        System.setProperty(ShadowConnectivity.OTHER_VPN, "true")
        ShadowConnectivity.reset()
        assertEquals("ok true", call("startVpnBootstrap"))
        // The hand-over TUN was up before the request, so it is not the failed start's session.
        assertEquals("ok false", call("startVpn", JSONObject().put("config", "{not json")))
        assertTrue(Device.runUntil({ call("isVpnRunning") == "ok false" }, 5_000))
    }

    @Test
    fun anotherAppsVpnIsReportedButIsNotOurs() {
        assertEquals("ok false", call("hasOtherVpnActive"))
        System.setProperty(ShadowConnectivity.OTHER_VPN, "true")
        ShadowConnectivity.reset()
        // The other app's VPN is reported by hasOtherVpnActive but never counts as this app's
        // running VPN.
        assertEquals("ok true", call("hasOtherVpnActive"))
        assertEquals("ok false", call("isVpnRunning"))
    }

    @Test
    fun measureLatencyTestsTheConfiguredUrlThroughLibbox() {
        val hits = AtomicInteger()
        // The server counts hits and answers 204 with a length of -1, which sends no body.
        val server = httpServer { hits.incrementAndGet(); it.sendResponseHeaders(204, -1) }
        // With no session running, measureLatency answers null.
        assertEquals("ok null", call("measureLatency"))

        ShadowVpnService.setPrepareResult(null)
        // config(port) points the urltest outbound at this server, so the single recorded hit
        // shows that the latency test went through libbox to the configured URL.
        assertEquals("ok true", call("startVpn", JSONObject().put("config", config(server.address.port))))
        assertTrue(call("measureLatency").removePrefix("ok ").toInt() >= 1)
        assertEquals(1, hits.get())
    }

    @Test
    fun measurePhysicalLatencyTimesATcpConnectToTheProbeHost() {
        // acme.example is 127.0.0.1 in the JVM's hosts file (stubs/hosts).
        ServerSocket(443, 50, InetAddress.getByName("127.0.0.1")).use {
            assertTrue(call("measurePhysicalLatency").removePrefix("ok ").toInt() >= 1)
        }
        assertEquals("ok null", call("measurePhysicalLatency"))
    }

    @Test
    fun controlPlaneRequestGoesOverThePhysicalNetwork() {
        val seen = mutableListOf<String>()
        // The handler records the method, the X-Client header and the body, then answers 201 with
        // "pong" and an X-Reply header.
        val server = httpServer { exchange ->
            seen += exchange.requestMethod
            seen += exchange.requestHeaders.getFirst("X-Client").orEmpty()
            seen += exchange.requestBody.readBytes().decodeToString()
            exchange.responseHeaders.add("X-Reply", "yes")
            val body = "pong".toByteArray()
            exchange.sendResponseHeaders(201, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        val request = JSONObject().put("method", "POST").put("url", "http://127.0.0.1:${server.address.port}/cp")
            .put("headers", JSONObject().put("X-Client", "app")).put("body", "ping").put("timeoutMillis", 3000)
        val response = JSONObject(call("requestControlPlaneOnPhysicalNetwork", request).removePrefix("ok "))
        assertEquals(201, response.getInt("status"))
        assertEquals("pong", response.getString("body"))
        // The reply header is matched without regard to case, as the case of the key in the answer
        // is not fixed.
        assertEquals("yes", response.getJSONObject("headers").let { h -> h.getString(h.keys().asSequence().first { it.equals("X-Reply", true) }) })
        assertEquals(listOf("POST", "app", "ping"), seen)

        // With the server stopped, the request answers ok false instead of an error; a request
        // without a url is refused with BAD_ARGS.
        server.stop(0)
        assertEquals("ok false", call("requestControlPlaneOnPhysicalNetwork", request))
        assertTrue(call("requestControlPlaneOnPhysicalNetwork", JSONObject().put("method", "GET")).startsWith("error BAD_ARGS"))
    }

    @Test
    fun killGameProcessesNeedsThePermission() {
        // The shadow activity manager records the package whose background processes were last
        // killed, which must be GAME.
        assertEquals("ok true", call("killGameProcesses"))
        val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        assertEquals(GAME, shadowOf(manager).backgroundPackage)

        // Without KILL_BACKGROUND_PROCESSES the call answers false instead of failing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.KILL_BACKGROUND_PROCESSES)
        assertEquals("ok false", call("killGameProcesses"))
    }

    /**
     * Calls a channel method with an empty argument object unless one is given.
     */
    private fun call(method: String, arguments: JSONObject = JSONObject()) = Start.call(activity, method, arguments)

    /**
     * Binds to a free loopback port (port 0), closes each exchange after the handler through use,
     * and records the server for shutDown.
     */
    private fun httpServer(handle: (HttpExchange) -> Unit): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange -> exchange.use(handle) }
            start()
            servers += this
        }

    /**
     * A descriptor counts as closed when its FileDescriptor is no longer valid, or when reading it
     * throws.
     */
    private fun closed(descriptor: ParcelFileDescriptor) = runCatching { !descriptor.fileDescriptor.valid() }.getOrDefault(true)

    private companion object {
        const val GAME = "com.supercell.brawlstars"
        const val READINESS_DNS = "daltarex.readiness.dns"

        // One tun inbound, plus a urltest outbound named latency-probe over a direct outbound;
        // probePort defaults to 9 for tests that start no server on it.
        fun config(probePort: Int = 9) =
            """{"inbounds":[{"type":"tun","address":["172.19.0.1/30"],"mtu":1400,"auto_route":true,""" +
                """"route_address":["10.0.0.0/8"]}],"outbounds":[{"type":"urltest","tag":"latency-probe",""" +
                """"outbounds":["game-transport"],"url":"http://127.0.0.1:$probePort/"},""" +
                """{"type":"direct","tag":"game-transport"}]}"""
    }
}
