/*
 * Holds the transport, device and callback captured when USB permission was requested, so the
 * later permission broadcast can finish the connection attempt. A grant runs the usual interface
 * setup; a refusal reports failure through the callback, which must be a ConnectionListener.
 */
package app.usb;

import android.hardware.usb.UsbDevice;

import app.device.ConnectCallback;
import app.printer.ConnectionListener;

public class PermissionHandler implements UsbTransport.PendingAction {
    public final UsbTransport transport;
    public final UsbDevice device;
    public final ConnectCallback callback;

    public PermissionHandler(UsbTransport transport, UsbDevice device, ConnectCallback connectCallback) {
        this.transport = transport;
        this.device = device;
        this.callback = connectCallback;
    }

    public void onPermissionResult(boolean granted) {
        if (granted) {
            UsbTransport.connectDevice(this.transport, this.device, this.callback);
        } else {
            ((ConnectionListener) this.callback).onConnectionFailed();
        }
        // Runs after either outcome, so the receiver registered by scanDevices is unregistered
        // once the permission reply is handled.
        UsbTransport.getContext(this.transport).unregisterReceiver(UsbTransport.getPermissionReceiver(this.transport));
    }
}
