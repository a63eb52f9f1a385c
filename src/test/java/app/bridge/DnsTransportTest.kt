package app.bridge

import android.net.Network
import android.net.NetworkCapabilities
import host.Device
import host.ShadowConnectivity
import host.ShadowDns
import io.nekohasekai.libbox.ExchangeContext
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import ru.daltarex.daltarex_flutter_app.DaltaRexVpnService

/** DnsTransport as libbox uses it: the transport a running service hands out, answered by the host resolver. */
@RunWith(RobolectricTestRunner::class)
class DnsTransportTest {
    private lateinit var controller: ServiceController<DaltaRexVpnService>
    private lateinit var transport: DnsTransport
    private lateinit var wifi: Network

    @Before
    fun start() {
        Device.boot()
        controller = Robolectric.buildService(DaltaRexVpnService::class.java).create()
        transport = controller.get().localDNSTransport() as DnsTransport
        wifi = controller.get().connectivityManager().activeNetwork!!
    }

    @After
    fun stop() {
        controller.destroy()
        // Waits up to 2 s for the static instance to clear, so the next test's create never meets
        // the old service.
        Device.runUntil({ DaltaRexVpnService.instance == null }, 2_000)
        System.clearProperty(ShadowDns.RESOLVER)
        System.clearProperty(ShadowConnectivity.OTHER_VPN)
        ShadowConnectivity.reset()
    }

    @Test
    fun lookupAnswersTheAddressesOfTheAskedFamilyAndPassesNxdomainThrough() {
        assertEquals("127.0.0.1", lookup("ip4", "localhost").answer)
        assertEquals("127.0.0.1", lookup("ip", "localhost").answer)
        val ip6 = lookup("ip6", "localhost")
        assertNull(ip6.answer)
        // localhost has only an IPv4 answer, so an ip6 lookup is expected to fail with SERVFAIL,
        // not NXDOMAIN as an unknown name does.
        assertEquals(SERVFAIL, ip6.rcode)
        assertEquals(NXDOMAIN, lookup("ip4", "unknown.invalid").rcode)
    }

    @Test
    fun noUsableNetworkGivesServfailWithoutAskingTheResolver() {
        System.setProperty(ShadowConnectivity.OTHER_VPN, "true")
        // reset runs after the property is set so the shadow rebuilds its networks with another
        // app's VPN among them.
        ShadowConnectivity.reset()
        networks().remove(wifi) // only another app's VPN is left, which DNS must not use
        UdpResponder(echo = true).use { resolver ->
            assertEquals(SERVFAIL, lookup("ip4", "localhost").rcode)
            val ctx = ExchangeContext().also { transport.exchange(it, query(0x0101)) }
            assertEquals(SERVFAIL, ctx.rcode)
            assertNull(ctx.rawAnswer)
            // Zero datagrams proves the refusal happens before any query is sent.
            assertEquals(0, resolver.received.get())
        }
    }

    @Test
    fun exchangeReturnsTheResolversReplyBytes() {
        UdpResponder(echo = true).use {
            val ctx = ExchangeContext().also { transport.exchange(it, query(0x4242)) }
            assertNull(ctx.rcode)
            // The responder's reply keeps id 0x4242 and sets QR; the transport must return those
            // bytes unchanged and leave rcode unset.
            assertArrayEquals(reply(query(0x4242)), ctx.rawAnswer)
            assertSame(wifi, transport.underlyingNetwork)
        }
    }

    @Test
    fun inFlightLimitRefusesANinthRequestCancelEndsAWaitAndSilenceTimesOut() {
        UdpResponder(echo = false).use { resolver ->
            val blocked = List(8) { ExchangeContext() }
            // The responder is silent, so each of the eight threads stays blocked inside exchange.
            val waiting = blocked.mapIndexed { i, ctx -> thread { transport.exchange(ctx, query(i)) } }
            // Once all eight have reached the resolver, every in-flight slot is taken.
            assertTrue(Device.runUntil({ resolver.received.get() == 8 }, 2_000))
            val startedAt = System.nanoTime()

            // The ninth exchange and the lookup after it share the limit and are refused at once
            // with SERVFAIL.
            val ninth = ExchangeContext().also { transport.exchange(it, query(9)) }
            assertEquals(SERVFAIL, ninth.rcode)
            assertEquals(SERVFAIL, lookup("ip4", "localhost").rcode)

            blocked[0].cancel()
            assertTrue(Device.runUntil({ !waiting[0].isAlive }, 1_000))
            // A cancelled wait ends with neither an rcode nor an answer.
            assertNull(blocked[0].rcode)
            assertNull(blocked[0].rawAnswer)
            assertEquals("127.0.0.1", lookup("ip4", "localhost").answer) // the cancel gave its permit back

            assertTrue(Device.runUntil({ waiting.none { it.isAlive } }, 8_000))
            // The other seven end only after more than 4 s, so their own timeout ended them, not
            // the cancel.
            assertTrue(System.nanoTime() - startedAt > 4_000_000_000L)
            blocked.drop(1).forEach { assertEquals(SERVFAIL, it.rcode) }
            // Still 8: neither the refused exchange nor the lookups sent a datagram to this
            // resolver.
            assertEquals(8, resolver.received.get())
        }
    }

    @Test
    fun preferredNetworkAndClearDnsCacheMakeTheNextQuerySelectItsNetworkAgain() {
        lookup("ip4", "localhost")
        assertSame(wifi, transport.underlyingNetwork)

        val cell = ShadowNetwork.newInstance(101)
        // Copying Wi-Fi's capabilities makes network 101 just as usable, so only the preference
        // decides the choice.
        networks()[cell] = NetworkCapabilities(networks()[wifi])
        transport.setPreferredNetwork(cell)
        assertEquals("127.0.0.1", lookup("ip4", "localhost").answer)
        assertSame(cell, transport.underlyingNetwork)

        // cell is lost; within the 500 ms cache window (Robolectric clock) the selection stays
        networks().remove(cell)
        lookup("ip4", "localhost")
        assertSame(cell, transport.underlyingNetwork)
        // Clearing the cache drops the cached choice, so the next query selects again and falls
        // back to Wi-Fi.
        controller.get().clearDNSCache()
        assertEquals("127.0.0.1", lookup("ip4", "localhost").answer)
        assertSame(wifi, transport.underlyingNetwork)
    }

    private fun lookup(family: String, name: String) =
        ExchangeContext().also { transport.lookup(it, family, name) }

    /** The host's networks and their capabilities (ShadowConnectivity keeps them package-private). */
    @Suppress("UNCHECKED_CAST")
    private fun networks() = ShadowConnectivity::class.java.getDeclaredField("capabilities")
        .apply { isAccessible = true }.get(null) as MutableMap<Network, NetworkCapabilities>

    /** A resolver on 127.0.0.1 that answers each query with its id echoed, or stays silent. */
    private class UdpResponder(echo: Boolean) : AutoCloseable {
        private val socket = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
        val received = AtomicInteger()

        init {
            System.setProperty(ShadowDns.RESOLVER, "127.0.0.1:${socket.localPort}")
            thread(isDaemon = true) {
                val packet = DatagramPacket(ByteArray(512), 512)
                // receive throws once close() shuts the socket, which ends the loop and the
                // thread.
                while (runCatching { socket.receive(packet) }.isSuccess) {
                    received.incrementAndGet()
                    if (echo) {
                        // copyOf trims the 512-byte buffer to the datagram's length before it is
                        // echoed.
                        val answer = reply(packet.data.copyOf(packet.length))
                        socket.send(DatagramPacket(answer, answer.size, packet.socketAddress))
                    }
                }
            }
        }

        override fun close() = socket.close()
    }

    private companion object {
        const val SERVFAIL = 2
        const val NXDOMAIN = 3

        /** A query for localhost A IN with the given id. */
        fun query(id: Int) = byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 9) +
            "localhost".toByteArray() + byteArrayOf(0, 0, 1, 0, 1)

        /** The reply to a query: same id and question, QR set, no answers. */
        fun reply(query: ByteArray) = query.copyOf().also { it[2] = (it[2].toInt() or 0x80).toByte() }
    }
}
