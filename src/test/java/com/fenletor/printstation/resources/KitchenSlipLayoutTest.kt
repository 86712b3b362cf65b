/*
 * Checks how print text is laid out in columns in four places: a kitchen slip rendered for a
 * TM-T88, the column builder in PrintersUtils, ColumnTextFormatter, and a queue ticket drawn for
 * an N5. Tests that could loop forever run their work through within, which gives up after a set
 * number of seconds.
 */
package com.fenletor.printstation.resources

import app.printing.text.ColumnTextFormatter
import com.fenletor.printstation.PrintersUtils
import com.fenletor.printstation.R
import com.fenletor.printstation.model.MoshiAdapters
import com.fenletor.printstation.model.PreferencePrinter.Brand
import com.fenletor.printstation.model.printjob.KitchenPrintRequest
import com.fenletor.printstation.model.printjob.PrintRequest
import com.fenletor.printstation.model.printjob.kitchen.KitchenContent
import com.fenletor.printstation.model.printjob.kitchen.KitchenItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.util.Date
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class KitchenSlipLayoutTest {
    @Test fun longAndChineseItemNamesWrapInsideTheirColumn() {
        val context = RuntimeEnvironment.getApplication()
        val items = arrayOf(KitchenItem("A1", "Beef Noodle Soup with Extra Spring Onion", 2, Date(), arrayOf("less salt"), 1),
            KitchenItem("A2", "牛肉麵加蔥花不要辣椒", 1, Date(), emptyArray(), 1))
        val content = KitchenContent("S", "R1", "7", KitchenContent.ServiceType.EatIn, items, Date(), null, false)
        val request = KitchenPrintRequest("k", PrintRequest.Type.Kitchen, 0, "kitchen", content, Date(), 0)
        // TM-T88 in square size: 21 columns, a Chinese character takes 2; indent 1 gives columns of 4 and 17
        val slip = String(Resources.createPrintJob(context, Brand.EPSON, context.getString(R.string.epsonPrinter_T88), request) as ByteArray, charset("big5"))
        // names are cut at the column edge, not at word breaks
        val expected = listOf("2x  Beef Noodle Soup \n    with Extra Spring\n     Onion           \n",
            "     less salt       \n", // remark: indent 2 gives columns of 5 and 16
            "1x  牛肉麵加蔥花不要 \n    辣椒             \n")
        expected.forEach { assertTrue(it, slip.contains(it)) }
    }

    /** Robolectric runs no test under @Test(timeout), so a layout that never ends is cut off here. */
    private fun <T> within(seconds: Long, work: () -> T): T =
        FutureTask(work).also { Thread(it).apply { isDaemon = true }.start() }.get(seconds, TimeUnit.SECONDS)

    @Test fun aCharacterWiderThanItsColumnStillMovesTheWrappingOn() {
        // columns of 1 and 20 in 21; the Chinese character takes 2
        val lines = within(20) { PrintersUtils.buildEpsonTextPrintStringInFormat(arrayOf(arrayListOf("麵\n", "Noodles")), intArrayOf(1, 20), 21, 2.0, false) }
        // The character is placed in its 1-wide column anyway, and the newline in its cell then
        // adds a second row of 21 spaces. A hang here would show up as a timeout from within.
        assertEquals("麵" + "Noodles".padEnd(20) + "\n" + " ".repeat(21) + "\n", lines)
    }

    @Test fun columnTextFormatterPadsEachCellToItsColumnAndBreaksLines() {
        // Column weights 1 and 3 over 16 give widths of 4 and 12. With the last argument true, the
        // padding comes out as underscores.
        val text = ColumnTextFormatter.formatColumns(arrayOf(arrayListOf("2x", "Noodle soup\nno egg")), intArrayOf(1, 3), 16, 2.0, true)
        // The newline inside the second cell starts a new row whose first column is blank: "____"
        // followed by "no egg" padded to 12.
        assertEquals("2x__Noodle soup_\n____no egg______\n", text)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun aTicketNumberBesideATitleAsWideAsTheTicketIsStillDrawn() {
        val request = MoshiAdapters.singlePrintRequest.fromJson("""{"printJob":{"_id":"q","type":"queueTicket","printer":"N5",
            "createdAt":"2026-12-17T10:00:00Z","numOfReprint":0,"content":{"id":"c","x":0,"y":0,"width":384,"height":200,"rotate":false,
            "layouts":[{"type":"ticketNo","textSize":60,"textStyle":"bold","spacing":4,"value":"A12",
            "titles":[{"text":"Your number at the counter is","textSize":40,"textStyle":"normal"}]}]}}}""")!!.request
        // The title is drawn at size 40 on a 384-wide ticket beside the number. The test needs
        // only that a job comes back within 60 seconds.
        assertNotNull(within(60) { Resources.createPrintJob(RuntimeEnvironment.getApplication(), Brand.NEXGO, "N5", request) })
    }
}
