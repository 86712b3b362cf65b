/*
 * connect tears down any earlier client, then builds the options, the tcp URI, the client and its
 * callback. It starts an asynchronous connect and registers on EventBus for publish requests.
 * disconnect reverses this. Both are synchronized on the object, so they never interleave. The
 * client field is the shared state: publishing goes through it, and a pending retry checks it
 * before acting.
 */
package com.ralvato.papercupphone

import android.content.Context
import com.orhanobut.logger.Logger
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.Timer
import javax.net.SocketFactory
import kotlin.concurrent.schedule

/**
 * One MQTT connection on the Paho client: incoming messages and connection changes are posted on
 * EventBus as PaperCupPhone.Event.*, and PaperCupPhone.Event.Topic.PublishMessage posted there is
 * published.
 */
object PaperCupPhoneAdapter {
    /**
     * The client of the latest connect; it is null after disconnect.
     */
    private var client: MqttAsyncClient? = null
    private val bus get() = EventBus.getDefault()
    /**
     * A daemon timer made on the first retry and shared by all connects, so it does not keep the
     * process alive.
     */
    private val retry by lazy { Timer(true) }

    fun generateClientId(): String = MqttAsyncClient.generateClientId()

    /**
     * [brokerIp] is a host (port 1883) or host:port. Timeouts are in seconds. With
     * [automaticReconnect] a failed first connect is retried every 5 seconds too.
     */
    @Synchronized
    fun connect(context: Context, brokerIp: String, clientId: String, cleanSession: Boolean,
                automaticReconnect: Boolean, connectionTimeout: Int, keepAliveInterval: Int,
                socketFactory: SocketFactory?, will: PaperCupPhone.Launcher.Will?,
                topics: Array<String>, qos: IntArray) {
        disconnect(context)
        val options = MqttConnectOptions().also { o ->
            o.isCleanSession = cleanSession
            o.isAutomaticReconnect = automaticReconnect
            o.connectionTimeout = connectionTimeout
            o.keepAliveInterval = keepAliveInterval
            socketFactory?.let { o.socketFactory = it }
            will?.let { o.setWill(it.topic, it.message.toByteArray(), it.qos, it.retained) }
        }
        val uri = if (':' in brokerIp) "tcp://$brokerIp" else "tcp://$brokerIp:1883"
        // In-flight QoS messages are kept in files under the app's files directory.
        val c = MqttAsyncClient(uri, clientId, MqttDefaultFilePersistence(context.filesDir.path))
        client = c
        c.setCallback(object : MqttCallbackExtended {
            // Runs after the first connect and after each automatic reconnect. It subscribes again
            // every time, and reports connected only once the subscription succeeds.
            override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                c.subscribe(topics, qos, null, object : IMqttActionListener {
                    override fun onSuccess(token: IMqttToken?) = bus.post(PaperCupPhone.Event.ConnectionStatus(true))
                    // A failed subscribe is only logged, so no connected status is posted.
                    override fun onFailure(token: IMqttToken?, e: Throwable?) = Logger.e(e, "MQTT subscribe failed")
                })
            }

            override fun connectionLost(cause: Throwable?) = bus.post(PaperCupPhone.Event.ConnectionStatus(false))

            // The payload is decoded with the platform's default charset.
            override fun messageArrived(topic: String, message: MqttMessage) =
                bus.post(PaperCupPhone.Event.IncomingMessage(topic, String(message.payload)))

            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
        })
        c.connect(options, null, object : IMqttActionListener {
            // Nothing to do here, because connectComplete reports success.
            override fun onSuccess(token: IMqttToken?) {}
            override fun onFailure(token: IMqttToken?, e: Throwable?) {
                Logger.e(e, "MQTT connect to $uri failed")
                bus.post(PaperCupPhone.Event.ConnectionStatus(false))
                val listener = this
                // If the retry fails too, it reuses this same listener, so failures keep
                // rescheduling every 5000 ms.
                if (automaticReconnect) retry.schedule(5000) {
                    // A disconnect or a newer connect replaces client, and that ends the retries
                    // for c. An exception thrown by connect goes to onFailure so it schedules the
                    // next try.
                    if (client === c) try { c.connect(options, null, listener) } catch (e: Exception) { listener.onFailure(null, e) }
                }
            }
        })
        // Registered last, once client is set, so publish requests go to this connection.
        bus.register(this)
    }

    @Synchronized
    fun disconnect(@Suppress("UNUSED_PARAMETER") context: Context) {
        // Unregistering first stops publish events from reaching a client that is closing.
        if (bus.isRegistered(this)) bus.unregister(this)
        client?.run {
            // Cleared before closing so that pending retries see a different client and stop.
            client = null
            // Waits 0 ms for work to finish and up to 1000 ms for the disconnect. An error is
            // ignored so that close still runs.
            try { disconnectForcibly(0, 1000) } catch (e: Exception) {}
            try { close() } catch (e: Exception) {}
        }
    }

    /**
     * Runs on the posting thread. With no client, the request is dropped without a log.
     */
    @Subscribe
    fun onMessageEvent(event: PaperCupPhone.Event.Topic.PublishMessage) {
        try {
            client?.publish(event.topic, event.message.toByteArray(), event.qos, event.retained)
        } catch (e: Exception) {
            Logger.e(e, "MQTT publish on ${event.topic} failed")
        }
    }
}
