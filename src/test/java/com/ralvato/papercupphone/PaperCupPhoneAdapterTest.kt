/*
 * Robolectric tests that connect PaperCupPhoneAdapter to an in-process Moquette broker and check
 * traffic in both directions through EventBus, plus its Last Will. setUp starts the broker,
 * registers for events, subscribes an observer to station/# and only then connects the adapter,
 * waiting for a connected status; tearDown undoes these in reverse order.
 */
package com.ralvato.papercupphone

import io.moquette.broker.Server
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket
import java.util.Properties
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class PaperCupPhoneAdapterTest {
    private val port = ServerSocket(0).use { it.localPort }
    private val broker = Server()
    private val events = LinkedBlockingQueue<Any>()
    private val received = LinkedBlockingQueue<String>()
    private val observer = MqttClient("tcp://127.0.0.1:$port", "observer", MemoryPersistence())

    /**
     * After setUp registers this object, EventBus puts each incoming-message and connection-status
     * event on the events queue, which tests poll in arrival order.
     */
    @Subscribe fun on(e: PaperCupPhone.Event.IncomingMessage) { events.add(e) }
    @Subscribe fun on(e: PaperCupPhone.Event.ConnectionStatus) { events.add(e) }

    @Before fun setUp() {
        broker.startServer(Properties().apply {
            setProperty("host", "127.0.0.1"); setProperty("port", "$port"); setProperty("persistence_enabled", "false")
        })
        EventBus.getDefault().register(this)
        observer.connect()
        observer.subscribe("station/#") { topic, m -> received.add("$topic ${String(m.payload)}") }
        // The will asks the broker to publish "0" on station/state at QoS 1, not retained, if the
        // connection drops; the adapter subscribes to app/in at QoS 1.
        PaperCupPhoneAdapter.connect(RuntimeEnvironment.getApplication(), "127.0.0.1:$port", "station", true, false, 5, 5,
            null, PaperCupPhone.Launcher.Will("station/state", "0", 1, false), arrayOf("app/in"), intArrayOf(1))
        // No event within 10 s, or any other event first, makes the cast throw and fails setUp.
        assertTrue((events.poll(10, SECONDS) as PaperCupPhone.Event.ConnectionStatus).isConnected())
    }

    @After fun tearDown() {
        PaperCupPhoneAdapter.disconnect(RuntimeEnvironment.getApplication())
        EventBus.getDefault().unregister(this)
        observer.disconnect()
        broker.stopServer()
    }

    @Test fun messagesGoBothWays() {
        observer.publish("app/in", "hello".toByteArray(), 1, false)
        val incoming = events.poll(10, SECONDS) as PaperCupPhone.Event.IncomingMessage
        assertEquals("app/in hello", "${incoming.topic} ${incoming.message}")
        // Posting a PublishMessage on EventBus makes the adapter publish it, and the observer sees
        // it under station/#.
        EventBus.getDefault().post(PaperCupPhone.Event.Topic.PublishMessage("station/state", "2", 1, false))
        assertEquals("station/state 2", received.poll(10, SECONDS))
    }

    @Test fun willIsPublishedWhenTheConnectionDrops() {
        // The broker drops the client "station" without a DISCONNECT from it, which is expected to
        // trigger the will.
        broker.disconnectClient("station")
        assertEquals("station/state 0", received.poll(10, SECONDS))
    }
}
