/*
 * Wraps a UsbTransport so writeChunked can reach its connection and output endpoint.
 */
package app.usb;

public class TransportHolder implements UsbWriter.TransferTarget {
    public final UsbTransport transport;

    public TransportHolder(UsbTransport transport) {
        this.transport = transport;
    }
}
