/*
 * Holds fixed printer command byte sequences, one constant per printer action or setting. Commands
 * that share a leading prefix differ only in their final byte or bytes, which select the option.
 * Most commands are constants; getFeedLine builds its command from a count. Callers write these
 * arrays straight to the printer output.
 */
package com.fenletor.printstation.printer

/**
 * All members live in the companion object, so callers use PrinterCommands.X and never need an
 * instance.
 */
class PrinterCommands {

    companion object {
        /**
         * CTL_LF is a single byte, while CTL_LF_2 to CTL_LF_5 share a three-byte form whose last
         * byte is the line count.
         */
        val CTL_LF: ByteArray = byteArrayOf(0x0A)
        val CTL_LF_2: ByteArray = byteArrayOf(0x1b, 0x64, 0x02)
        val CTL_LF_3: ByteArray = byteArrayOf(0x1b, 0x64, 0x03)
        val CTL_LF_4: ByteArray = byteArrayOf(0x1b, 0x64, 0x04)
        val CTL_LF_5: ByteArray = byteArrayOf(0x1b, 0x64, 0x05)

        val BEEPER: ByteArray = byteArrayOf(0x1b, 0x42, 0x04, 0x04)
        val BUZZER_ON: ByteArray = byteArrayOf(0x1b, 0x07)

        /**
         * The last byte is the spacing value, written in decimal to match the name.
         */
        val LINE_SPACE_24: ByteArray = byteArrayOf(0x1b, 0x33, 24)
        val LINE_SPACE_30: ByteArray = byteArrayOf(0x1b, 0x33, 30)

        // Sets bit-image mode
        val SELECT_BIT_IMAGE_MODE: ByteArray = byteArrayOf(0x1B, 0x2A, 33)
        /**
         * Builds the same three-byte form as CTL_LF_2 to CTL_LF_5, so getFeedLine(2) equals
         * CTL_LF_2. toByte keeps only the low 8 bits: 300 becomes 44, and -1 becomes 0xFF.
         */
        fun getFeedLine(feedLineNum: Int): ByteArray = byteArrayOf(0x1b, 0x64, feedLineNum.toByte())

        // Initialize printer
        val HW_INIT: ByteArray = byteArrayOf(0x1b, 0x40)

        // Pin No.2 driver
        val CD_KICK_2: ByteArray = byteArrayOf(0x1b, 0x70, 0x00)

        // Pin No.5 driver
        val CD_KICK_5: ByteArray = byteArrayOf(0x1b, 0x70, 0x01)

        /**
         * The four cut commands share the prefix 0x1d 0x56. The feed variants use third bytes 65
         * and 66 and add a fourth byte of 10.
         */
        val PAPER_FULL_CUT: ByteArray = byteArrayOf(0x1d, 0x56, 0x00)
        val PAPER_PART_CUT: ByteArray = byteArrayOf(0x1d, 0x56, 0x01)  // Partial cut
        val PAPER_CUT_FEED: ByteArray = byteArrayOf(0x1d, 0x56, 65, 10)
        val PAPER_PARTIAL_CUT_FEED: ByteArray = byteArrayOf(0x1d, 0x56, 66, 10)  // Partial cut with the feed paper

        //////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Text format
        val TXT_2HEIGHT: ByteArray = byteArrayOf(0x1b, 0x21, 0x10)
        /**
         * These commands share the prefix 0x1b 0x21 and carry one mode byte that is set as a
         * whole. TXT_4SQUARE's 0x30 is 0x10|0x20, so it combines the height and width bits.
         * Sending TXT_2HEIGHT and then TXT_2WIDTH leaves only the width bit set.
         */
        val TXT_2WIDTH: ByteArray = byteArrayOf(0x1b, 0x21, 0x20)
        val TXT_4SQUARE: ByteArray = byteArrayOf(0x1b, 0x21, 0x30)
        val TXT_NORMAL: ByteArray = byteArrayOf(0x1b, 0x21, 0x00)
        val TXT_EMPHASIZED: ByteArray = byteArrayOf(0x1b, 0x21, 0x08)

        /**
         * Same pattern under prefix 0x1d 0x21, where TXT_SQUARE's 0x77 is TXT_WIDTH's 0x70 OR
         * TXT_HEIGHT's 0x07.
         */
        val TXT_WIDTH: ByteArray = byteArrayOf(0x1d, 0x21, 0x70)
        val TXT_HEIGHT: ByteArray = byteArrayOf(0x1d, 0x21, 0x07)
        val TXT_SQUARE: ByteArray = byteArrayOf(0x1d, 0x21, 0x77)

        val TXT_WIDTH_KANJI: ByteArray = byteArrayOf(0x1c, 0x21, 0x04)
        val TXT_HEIGHT_KANJI: ByteArray = byteArrayOf(0x1c, 0x21, 0x08)
        val TXT_SQUARE_KANJI: ByteArray = byteArrayOf(0x1c, 0x57, 0x01)
        val TXT_NORMAL_KANJI: ByteArray = byteArrayOf(0x1c, 0x57, 0x00)
        val TXT_SQUARE_1: ByteArray = byteArrayOf(0x1c, 0x21, 0x11)

        /**
         * The third byte switches underline off (0), on (1) or to the value 2, all under one
         * prefix.
         */
        val TXT_UNDERL_OFF: ByteArray = byteArrayOf(0x1b, 0x2d, 0x00)
        val TXT_UNDERL_ON: ByteArray = byteArrayOf(0x1b, 0x2d, 0x01)
        val TXT_UNDERL2_ON: ByteArray = byteArrayOf(0x1b, 0x2d, 0x02)

        val TXT_BOLD_OFF: ByteArray = byteArrayOf(0x1b, 0x45, 0x00)
        val TXT_BOLD_ON: ByteArray = byteArrayOf(0x1b, 0x45, 0x01)

        /**
         * The font values are written in decimal, unlike the hex used elsewhere.
         */
        val TXT_FONT_A: ByteArray = byteArrayOf(0x1b, 0x4d, 72)
        val TXT_FONT_B: ByteArray = byteArrayOf(0x1b, 0x4d, 73)

        /**
         * The third byte selects left (0), centre (1) or right (2) alignment.
         */
        val TXT_ALIGN_LT: ByteArray = byteArrayOf(0x1b, 0x61, 0x00)
        val TXT_ALIGN_CT: ByteArray = byteArrayOf(0x1b, 0x61, 0x01)
        val TXT_ALIGN_RT: ByteArray = byteArrayOf(0x1b, 0x61, 0x02)

        //////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Character code tables
        val CHARCODE_PC437: ByteArray = byteArrayOf(0x1B, 0x74, 0x00)  // USA, Standard Europe
        val CHARCODE_JIS: ByteArray = byteArrayOf(0x1B, 0x74, 0x01)  // Japanese
        val CHARCODE_PC850: ByteArray = byteArrayOf(0x1B, 0x74, 0x02)  // Multilingual
        val CHARCODE_PC860: ByteArray = byteArrayOf(0x1B, 0x74, 0x03)  // Portuguese
        val CHARCODE_PC863: ByteArray = byteArrayOf(0x1B, 0x74, 0x04)  // Canadian-French
        val CHARCODE_PC865: ByteArray = byteArrayOf(0x1B, 0x74, 0x05)  // Nordic
        val CHARCODE_WEU: ByteArray = byteArrayOf(0x1B, 0x74, 0x06)
        val CHARCODE_GREEK: ByteArray = byteArrayOf(0x1B, 0x74, 0x07)
        val CHARCODE_HEBREW: ByteArray = byteArrayOf(0x1B, 0x74, 0x08)
        /**
         * The table numbers jump from 0x08 to 0x10 here and skip 0x11 before PC866.
         */
        val CHARCODE_PC1252: ByteArray = byteArrayOf(0x1B, 0x74, 0x10)
        val CHARCODE_PC866: ByteArray = byteArrayOf(0x1B, 0x74, 0x12)  // Cyrillic #2
        val CHARCODE_PC852: ByteArray = byteArrayOf(0x1B, 0x74, 0x13)  // Latin 2
        val CHARCODE_PC858: ByteArray = byteArrayOf(0x1B, 0x74, 0x14)  // Euro
        val CHARCODE_THAI42: ByteArray = byteArrayOf(0x1B, 0x74, 0x15)  // Thai character code 42
        val CHARCODE_THAI11: ByteArray = byteArrayOf(0x1B, 0x74, 0x16)  // Thai character code 11
        val CHARCODE_THAI13: ByteArray = byteArrayOf(0x1B, 0x74, 0x17)  // Thai character code 13
        val CHARCODE_THAI14: ByteArray = byteArrayOf(0x1B, 0x74, 0x18)  // Thai character code 14
        val CHARCODE_THAI16: ByteArray = byteArrayOf(0x1B, 0x74, 0x19)  // Thai character code 16
        val CHARCODE_THAI17: ByteArray = byteArrayOf(0x1B, 0x74, 0x1A)  // Thai character code 17
        val CHARCODE_THAI18: ByteArray = byteArrayOf(0x1B, 0x74, 0x1B)  // Thai character code 18

        //////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Print density
        val PD_N50: ByteArray = byteArrayOf(0x1D, 0x7C, 0x00)
        /**
         * The third bytes run 0x00 to 0x08 from PD_N50 through PD_0 (0x04) to PD_P50. The P
         * constants are declared in reverse of that order.
         */
        val PD_N37: ByteArray = byteArrayOf(0x1D, 0x7C, 0x01)
        val PD_N25: ByteArray = byteArrayOf(0x1D, 0x7C, 0x02)
        val PD_N12: ByteArray = byteArrayOf(0x1D, 0x7C, 0x03)
        val PD_0: ByteArray = byteArrayOf(0x1D, 0x7C, 0x04)
        val PD_P50: ByteArray = byteArrayOf(0x1D, 0x7C, 0x08)
        val PD_P37: ByteArray = byteArrayOf(0x1D, 0x7C, 0x07)
        val PD_P25: ByteArray = byteArrayOf(0x1D, 0x7C, 0x06)
        val PD_P12: ByteArray = byteArrayOf(0x1D, 0x7C, 0x05)

        /**
         * The command byte comes from the character 'r' rather than a hex literal. The last byte
         * chooses red (1) or black (0).
         */
        val COLOR_RED: ByteArray = byteArrayOf(0x1B, 'r'.code.toByte(), 0x01)
        val COLOR_BLACK: ByteArray = byteArrayOf(0x1B, 'r'.code.toByte(), 0x00)

        //-------------------------------------------------------------
        val TEST: ByteArray = byteArrayOf(0x1B, '$'.code.toByte(), 'c'.code.toByte(), 0x01)
    }
}
