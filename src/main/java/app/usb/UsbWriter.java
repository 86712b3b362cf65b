/*
 * Writes a byte range to the transport's output endpoint as a series of bulk transfers of
 * fixed-size packets. Argument checks come first, then each packet is copied into one reusable
 * buffer and sent, with the transport's readiness rechecked before every packet.
 */
package app.usb;

import android.util.Log;

import java.io.IOException;

public final class UsbWriter {
    public static String TAG = "e";

    public interface TransferTarget {
    }

    // Sends the data in packets of at most 1024 bytes.
    public static boolean writeChunked(byte[] data, int offset, int len, int timeout, TransferTarget transferTarget) throws IOException {
        boolean result = false;
        // offset plus len past the end throws, as does offset exactly equal to the length; len 0
        // is rejected only after these two checks pass.
        if (offset + len > data.length) {
            throw new IllegalArgumentException("The sum of offset and len should not be greater than the length of bytes");
        } else if (offset == data.length) {
            throw new IllegalArgumentException("offset cannot be greater than or equal to the length of bytes");
        } else if (len != 0) {
            if (data.length > 0) {
                // Chunk count is len / 1024 rounded up, so 2500 bytes go as 1024, 1024 and 452, and
                // 2048 bytes go as two full chunks; they are taken from data starting at offset.
                int remainder = len % 1024;
                int chunkCount = len / 1024;
                if (remainder > 0) {
                    chunkCount++;
                }
                byte[] chunk = new byte[1024];
                int remaining = len;
                int sent = offset;
                while (true) {
                    if (chunkCount <= 0) {
                        break;
                    }
                    int chunkSize = 1024;
                    int nextRemaining = remaining - 1024;
                    if (nextRemaining < 0) {
                        chunkSize = remainder;
                    }
                    System.arraycopy(data, sent, chunk, 0, chunkSize);
                    // The target must be a TransportHolder or this cast throws ClassCastException.
                    TransportHolder lane = (TransportHolder) transferTarget;
                    // Rechecked per packet, so a close during the loop surfaces as an IOException
                    // rather than a failed transfer.
                    if (!lane.transport.isReady()) {
                        throw new IOException("IO error.Please check whether the equipment is normal.");
                    } else if (UsbTransport.getConnection(lane.transport).bulkTransfer(UsbTransport.getOutEndpoint(lane.transport), chunk, 0, chunkSize, timeout) != chunkSize) {
                        Log.e(TAG, "send packet error");
                        break;
                    } else {
                        chunkCount--;
                        sent += chunkSize;
                        remaining = nextRemaining;
                    }
                }
                // Success means every byte went out: for offset 10 and len 2500, sent must reach
                // 2510.
                if (sent == offset + len) {
                    result = true;
                }
                return result;
            }
            return false;
        } else {
            throw new IllegalArgumentException("len cannot be zero!");
        }
    }
}
