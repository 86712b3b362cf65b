package com.ralvato.papercupphone

/**
 * The MQTT wrapper's launch settings and the events it exchanges on EventBus
 * (see PaperCupPhoneAdapter).
 */
object PaperCupPhone {
    object Launcher {
        /** The last will: the broker publishes it when the connection drops without a disconnect. */
        class Will(val topic: String, val message: String, val qos: Int, val retained: Boolean)
    }

    object Event {
        /** Posted for each message that arrives on a subscribed topic. */
        class IncomingMessage(val topic: String, val message: String)

        /** Posted when the connection (with its subscriptions) is up, and when it is lost or fails. */
        class ConnectionStatus(private val connected: Boolean) {
            fun isConnected() = connected
        }

        object Topic {
            /** Post it on EventBus to have it published while connected. */
            class PublishMessage(val topic: String, val message: String, val qos: Int, val retained: Boolean)
        }
    }
}
