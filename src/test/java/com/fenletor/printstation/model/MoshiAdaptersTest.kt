/*
 * Checks the app's Moshi adapters on three kinds of input: a printer list, a list of print jobs
 * and a single wrapped job. Each is read and written back, and four kinds of bad input must fail.
 * The kitchen and queue strings are sample jobs whose "type" field decides which request and
 * layout classes the adapters produce.
 */
package com.fenletor.printstation.model

import com.fenletor.printstation.model.printjob.KitchenPrintRequest
import com.fenletor.printstation.model.printjob.QueueTicketPrintRequest
import com.fenletor.printstation.model.printjob.queueticket.QueueItemTable
import com.fenletor.printstation.model.printjob.queueticket.QueueTicketNo
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonEncodingException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MoshiAdaptersTest {
    /**
     * Carries maxOfRetry 3, which the round trip test reads back.
     */
    private val kitchen = """{"_id":"k1","type":"kitchenSlip","maxOfRetry":3,"printer":"Kitchen","createdAt":"2026-12-17T10:00:00Z","numOfReprint":0,
        "content":{"shopCode":"S1","refNo":"R-9","no":"12","type":"takeAway","createdAt":"2026-12-17T10:00:00Z","urgent":true,
        "items":[{"code":"A1","name":"Noodles","qty":2,"createdAt":"2026-12-17T10:00:00Z","remarks":["no egg"],"indent":0}]}}"""
    /**
     * Holds six layouts of different types, so each of those layout adapters is exercised;
     * ticketNo comes first and queueItemTable last.
     */
    private val queue = """{"_id":"q1","type":"queueTicket","printer":"Door","createdAt":"2026-12-17T10:00:00Z","numOfReprint":1,
        "content":{"id":"c","x":0,"y":0,"width":576,"height":800,"rotate":false,"layouts":[
          {"type":"ticketNo","textSize":60,"textStyle":"bold","spacing":4,"titles":[{"text":"No.","textSize":20,"textStyle":"normal"}],"value":"A12"},
          {"type":"plaintext","spacing":2,"textSize":20,"textStyle":"normal","alignment":"center","value":"Welcome"},
          {"type":"formatString","format":"%s","spacing":2,"textSize":20,"textStyle":"normal","values":[{"text":"x","textSize":20,"textStyle":"bold"}]},
          {"type":"image","width":100,"height":50,"spacing":0,"value":"aGk="},
          {"type":"queueItemBorderString","spacing":1,"textSize":18,"textStyle":"normal","value":"-"},
          {"type":"queueItemTable","spacing":1,"textSize":18,"textStyle":"normal","totalWeight":3,"values":[{"text":"a","weight":1,"textAlignment":"end","indent":0}]}]}}"""

    @Test fun printerListRoundTrip() {
        val printers = arrayOf(PreferencePrinter("Kitchen", PreferencePrinter.Brand.EPSON, "TM-T88", "TCP:127.0.0.1"),
                PreferencePrinter("Till", PreferencePrinter.Brand.ECLINE, "EC-58", "-"))
        val json = MoshiAdapters.preferencePrinters.toJson(printers)
        // The ECLINE brand is written as "EC Line".
        assertTrue(json.contains("\"brand\":\"EC Line\""))
        // Arrays compare by identity, so both sides are turned into lists to compare the printers
        // element by element.
        assertEquals(printers.toList(), MoshiAdapters.preferencePrinters.fromJson(json)!!.toList())
    }

    @Test fun printRequestsRoundTrip() {
        // Reading "kitchenSlip" must give a KitchenPrintRequest and "queueTicket" a
        // QueueTicketPrintRequest, kept in input order.
        val requests = MoshiAdapters.printRequests.fromJson("""{"printJobs":[$kitchen,$queue]}""")!!.requests
        val kitchenRequest = requests[0] as KitchenPrintRequest
        assertEquals("Noodles", kitchenRequest.content.items[0].name)
        assertEquals(3, kitchenRequest.maxOfRetry)
        val ticket = requests[1] as QueueTicketPrintRequest
        assertEquals(6, ticket.content.layouts.size)
        assertEquals("A12", (ticket.content.layouts[0] as QueueTicketNo).value_)
        assertTrue(ticket.content.layouts[5] is QueueItemTable)
        // The input text is never compared with the output. Only the output is compared with
        // itself after one more read and write, so the written form has to stay stable once
        // produced.
        val json = MoshiAdapters.printRequests.toJson(MoshiAdapters.printRequests.fromJson("""{"printJobs":[$kitchen,$queue]}"""))
        assertEquals(json, MoshiAdapters.printRequests.toJson(MoshiAdapters.printRequests.fromJson(json)))
        assertTrue(json.contains("\"type\":\"queueItemTable\"") && json.contains("\"refNo\":\"R-9\""))
        // The single-job adapter expects the job under a "printJob" key rather than in a
        // "printJobs" list.
        assertEquals("q1", MoshiAdapters.singlePrintRequest.fromJson("""{"printJob":$queue}""")!!.request.id)
    }

    @Test fun malformedJsonIsRefused() {
        // The cases are an unknown brand, an unknown job type with most fields absent, a bare job
        // without the printJob wrapper and with its printer removed, and a truncated list.
        val refused = listOf(
                { MoshiAdapters.preferencePrinters.fromJson("""[{"name":"a","brand":"Acme","model":"m","target":"t"}]""") },
                { MoshiAdapters.singlePrintRequest.fromJson("""{"printJob":{"_id":"x","type":"receipt"}}""") },
                { MoshiAdapters.singlePrintRequest.fromJson(kitchen.replace("\"printer\":\"Kitchen\",", "")) },
                { MoshiAdapters.printRequests.fromJson("""{"printJobs":[""") })
        refused.forEach {
            // A lambda that returns normally throws AssertionError, which none of the catches
            // take. Any exception type other than the three listed also escapes and fails the
            // test.
            try { it(); throw AssertionError("accepted") } catch (e: JsonDataException) { } catch (e: JsonEncodingException) { } catch (e: java.io.EOFException) { }
        }
    }
}
