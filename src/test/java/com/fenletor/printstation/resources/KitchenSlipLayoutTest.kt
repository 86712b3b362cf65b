package com.fenletor.printstation.resources

import com.fenletor.printstation.R
import com.fenletor.printstation.model.PreferencePrinter.Brand
import com.fenletor.printstation.model.printjob.KitchenPrintRequest
import com.fenletor.printstation.model.printjob.PrintRequest
import com.fenletor.printstation.model.printjob.kitchen.KitchenContent
import com.fenletor.printstation.model.printjob.kitchen.KitchenItem
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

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
}
