/*
 * Supplies fixed printer control byte sequences, each starting with one of the ESC, GS or FS
 * prefix bytes listed below, plus a feed command built from a line count. The getters return the
 * shared arrays themselves, so callers must treat them as read-only.
 */
package app.printer

class PrinterCommands {

    /**
     * feedLines keeps only the low eight bits of n, so feedLines(300) sends 44, because 300 minus
     * 256 is 44.
     */
    companion object {

        /**
         * ESC:     1B  HT: 09  LF: 0A
         * FF:      0C  CR: 0D  FS: 1C
         * GS:      1D
         */
        /**
         * 换行
         */
        private val LF = byteArrayOf(0x0A)

        /**
         * 打印并走纸n行
         */
        fun feedLines(n: Int) = byteArrayOf(0x1B, 0x64, n.toByte())

        /**
         * Ends with the same 0A byte that LF holds.
         */
        private val CUT_FEED = byteArrayOf(0x1D, 0x56, 0x42, 0x0A)
        /**
         * Both share the 1B 21 prefix with the normal and emphasized modes, so they are
         * alternatives for one setting, and the last one sent applies.
         */
        private val FONT_DOUBLE_HEIGHT = byteArrayOf(0x1b, 0x21, 0x10.toByte())
        private val DOUBLE_WIDTH_HEIGHT = byteArrayOf(0x1b, 0x21, 0x30.toByte())
        /**
         * 普通模式
         */
        private val NORMAL_MODE = byteArrayOf(0x1B, 0x21, 0x00)

        /**
         * 加粗模式
         */
        private val EMPHASIZED_MODE = byteArrayOf(0x1B, 0x21, 0x08)

        /**
         * 设置汉字字符模式
         */
        private val CHINESE_WIDTH_ON = byteArrayOf(0x1C, 0x57, 0x01)
        /**
         * Differs from the on sequence only in its final byte.
         */
        private val CHINESE_WIDTH_OFF = byteArrayOf(0x1C, 0x57, 0x00)
        /**
         * 左对齐
         */
        private val ALIGN_LEFT = byteArrayOf(0x1B, 0x61, 0x00)
        /**
         * 居中对齐
         */
        private val ALIGN_CENTER = byteArrayOf(0x1B, 0x61, 0x01)


        val printColorRed = byteArrayOf(0x1b, 0x72, 0x01)

        /**
         * 走纸并切刀
         */
        val cutFeed: ByteArray get() = CUT_FEED

        /**
         * 设置字符倍高
         */
        val fontDoubleHeight: ByteArray get() = FONT_DOUBLE_HEIGHT

        /**
         * 设置字符倍宽倍高
         */
        val doubleWidthHeight: ByteArray get() = DOUBLE_WIDTH_HEIGHT

        /**
         * 打印居中
         */
        val alignCenter: ByteArray get() = ALIGN_CENTER

        /**
         * 打印居左
         */
        val alignLeft: ByteArray get() = ALIGN_LEFT

        /**
         * 加粗模式
         */
        val emphasizedMode: ByteArray get() = EMPHASIZED_MODE

        /**
         * 设置点阵
         */
        val fontSelectH = byteArrayOf(0x1b, 0x4d, 0x48)

        /**
         * 普通模式
         */
        val normalMode: ByteArray get() = NORMAL_MODE

        /**
         * 取消汉字字符模式
         */
        val chineseWidthOff: ByteArray get() = CHINESE_WIDTH_OFF

        /**
         * 设置汉字字符模式
         */
        val chineseWidthOn: ByteArray get() = CHINESE_WIDTH_ON
    }
}
