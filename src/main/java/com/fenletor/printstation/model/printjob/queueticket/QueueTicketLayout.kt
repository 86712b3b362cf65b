/*
 * Shared contract for queue-ticket layout elements. Each Type value is the JSON "type" string that
 * selects the concrete layout class when decoding.
 */
package com.fenletor.printstation.model.printjob.queueticket

interface QueueTicketLayout {
    val type: Type

    enum class Type(val value: String) {
        QueueTicketImage("image"),
        QueueTicketNo("ticketNo"),
        QueueFormatString("formatString"),
        QueuePlainText("plaintext"),
        QueueItemTable("queueItemTable"),
        QueueItemBorderString("queueItemBorderString")
    }
}
