/*
 * Lists the kinds of element a queue ticket layout can hold, each paired with the string key kept
 * in value.
 */
package com.fenletor.printstation.model.printjob.queueticket2

interface QueueTicketLayout {
    enum class TicketElementType(val value: String) {
        QueueTicketImage("image"),
        QueueTicketNo("ticketNo"),
        QueueFormatString("formatString"),
        QueuePlainText("plaintext"),
        QueueItemTable("queueItemTable"),
        QueueItemBorderString("queueItemBorderString"),
    }
}
