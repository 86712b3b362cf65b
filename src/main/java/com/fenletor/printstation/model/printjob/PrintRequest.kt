/*
 * Shared contract for print requests; each Type value is the JSON "type" label.
 */
package com.fenletor.printstation.model.printjob

interface PrintRequest {
    val id: String
    val type: Type
    val maxOfRetry: Int?

    enum class Type(val value: String) {
        Kitchen("kitchenSlip"),
        Queue("queueTicket")
    }
}
