/*
 * Manages one USB connection on Android: it finds attached devices whose vendor and product pair
 * is in a fixed list, obtains permission if needed, claims an interface and records its bulk in
 * and out endpoints. Permission requests are asynchronous: scanDevices registers a
 * PermissionReceiver and stores a PermissionHandler, and the broadcast later drives that handler,
 * which calls back into setupInterface. Success or failure is reported by casting the
 * ConnectCallback to ConnectionListener, so callers must pass that type. The state field with the
 * connection and endpoint fields decides isReady, which UsbWriter checks before every packet and
 * close resets.
 */
package app.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import app.device.ConnectCallback;
import app.printer.ConnectionListener;
import app.printer.sdk.connection.Printer;
import app.printer.sdk.connection.PrinterConnection;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class UsbTransport implements TransportContract {
    public static final String TAG = "d";
    public Context context;
    public UsbDeviceConnection connection;
    public UsbEndpoint outEndpoint;
    public PermissionReceiver permissionReceiver;
    public PendingAction pendingAction;
    public UsbInterface usbInterface;
    public UsbManager usbManager;
    public UsbEndpoint inEndpoint;
    // 2 once both bulk endpoints are set up, -1 otherwise
    public volatile int state = -1;

    /**
     * The receiver casts whatever is stored here to PermissionHandler before invoking it.
     */
    interface PendingAction {
    }

    public UsbTransport(Context context) {
        this.context = context;
        // scanDevices and setupInterface rely on the manager looked up here; the no-argument
        // constructor leaves both context and usbManager null.
        this.usbManager = (UsbManager) this.context.getSystemService("usb");
    }

    public UsbTransport() {
    }

    /**
     * Static bridge used by PermissionHandler once permission is granted; it runs the same setup
     * as the direct path in scanDevices.
     */
    public static void connectDevice(UsbTransport transport, UsbDevice device, ConnectCallback connectCallback) {
        transport.setupInterface(device, connectCallback);
    }

    public static Context getContext(UsbTransport transport) {
        return transport.context;
    }

    public static UsbEndpoint getOutEndpoint(UsbTransport transport) {
        return transport.outEndpoint;
    }

    public static UsbDeviceConnection getConnection(UsbTransport transport) {
        return transport.connection;
    }

    public static PendingAction getPendingAction(UsbTransport transport) {
        return transport.pendingAction;
    }

    public static PermissionReceiver getPermissionReceiver(UsbTransport transport) {
        return transport.permissionReceiver;
    }

    public static void resetPending(UsbTransport transport) {
    }

    @Override
    public boolean isReady() {
        // All four handles must be present and state must be 2; close sets state to -1 first, so
        // readiness drops even when the release below is skipped.
        return this.connection != null && this.usbInterface != null && this.inEndpoint != null && this.outEndpoint != null && this.state == 2;
    }

    @Override
    public int close() {
        this.state = -1;
        // Returns -1 without releasing anything when nothing was claimed or the connection is
        // gone; a successful close nulls the connection, so a second call also returns -1.
        if (this.usbInterface == null || this.connection == null) {
            return -1;
        }
        this.connection.releaseInterface(this.usbInterface);
        this.connection.close();
        this.connection = null;
        return 1;
    }

    @Override
    public int read(byte[] buffer, int timeout) {
        if (this.connection != null) {
            // Reads into a scratch array of the caller's size and copies only a positive byte
            // count back, so buffer keeps its old contents when the transfer returns 0 or a
            // negative value.
            byte[] received = new byte[buffer.length];
            // Waits the full timeout in milliseconds before reading, so a call with timeout 200
            // takes at least 200 ms plus the transfer itself.
            SystemClock.sleep(timeout);
            int bulkTransfer = this.connection.bulkTransfer(this.inEndpoint, received, received.length, timeout);
            if (bulkTransfer > 0 && buffer.length >= 0 + bulkTransfer) {
                System.arraycopy(received, 0, buffer, 0, bulkTransfer);
            }
            return bulkTransfer;
        }
        // No connection yields -1, a negative result like a failed transfer.
        return -1;
    }

    @Override
    public void scanDevices(ConnectCallback connectCallback) {
        // Every attached device is checked, so several matching devices each start their own
        // permission request or setup, and the fields then describe the last one handled.
        for (Map.Entry<String, UsbDevice> entry : this.usbManager.getDeviceList().entrySet()) {
            UsbDevice value = entry.getValue();
            int productId = value.getProductId();
            int vendorId = value.getVendorId();
            // Only these ten vendor and product ID pairs are accepted; any other device is
            // skipped, and if none match the callback is never called.
            if ((vendorId == 34918 && productId == 256) || ((vendorId == 1137 && productId == 85) || ((vendorId == 6790 && productId == 30084) || ((vendorId == 26728 && productId == 512) || ((vendorId == 26728 && productId == 256) || ((vendorId == 26728 && productId == 768) || ((vendorId == 26728 && productId == 1024) || ((vendorId == 26728 && productId == 1280) || ((vendorId == 26728 && productId == 1536) || (vendorId == 7358 && productId == 2)))))))))) {
                System.out.println("connect()");
                // Without permission the connection is deferred: a receiver is registered for the
                // permission action, the system request is sent with a broadcast PendingIntent for
                // that action, and the handler saved in pendingAction finishes the work when the
                // reply arrives.
                if (!this.usbManager.hasPermission(value)) {
                    Log.e(TAG, "USB is not permission");
                    this.permissionReceiver = new PermissionReceiver();
                    this.context.registerReceiver(this.permissionReceiver, new IntentFilter("com.android.example.USB_PERMISSION"));
                    this.usbManager.requestPermission(value, PendingIntent.getBroadcast(this.context, 0, new Intent("com.android.example.USB_PERMISSION"), 0));
                    this.pendingAction = new PermissionHandler(this, value, connectCallback);
                } else {
                    // With permission already held, setup runs synchronously on the caller's
                    // thread.
                    setupInterface(value, connectCallback);
                }
            }
        }
    }

    /**
     * Picks the first interface of class 7, opens the device and claims that interface, then keeps
     * the bulk endpoint of each direction. Every failure path ends in onConnectionFailed; success
     * sets state to 2, marks the listener's connection CONNECTED and counts down its connect latch
     * so a thread waiting on it can proceed.
     */
    public final void setupInterface(UsbDevice usbDevice, ConnectCallback connectCallback) {
        int interfaceCount = usbDevice.getInterfaceCount();
        UsbInterface iface = null;
        // If no interface has class 7 the loop ends with iface set to the last interface; only a
        // device with zero interfaces leaves it null.
        for (int i = 0; i < interfaceCount; i++) {
            iface = usbDevice.getInterface(i);
            if (iface.getInterfaceClass() == 7) {
                break;
            }
        }
        if (iface != null) {
            this.usbInterface = iface;
            this.connection = null;
            this.connection = this.usbManager.openDevice(usbDevice);
            // Passing true forces the kernel driver off the interface; a null connection or failed
            // claim falls through to the failure callback at the end.
            if (this.connection != null && this.connection.claimInterface(iface, true)) {
                for (int i2 = 0; i2 < iface.getEndpointCount(); i2++) {
                    UsbEndpoint endpoint = iface.getEndpoint(i2);
                    // Type 2 is a bulk endpoint; when one direction has several, the last one
                    // listed is kept.
                    if (endpoint.getType() == 2) {
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            this.outEndpoint = endpoint;
                        } else {
                            this.inEndpoint = endpoint;
                        }
                    }
                }
                // Both directions are required, because isReady checks inEndpoint as well as
                // outEndpoint.
                if (this.outEndpoint == null || this.inEndpoint == null) {
                    ((ConnectionListener) connectCallback).onConnectionFailed();
                    return;
                } else {
                    this.state = 2;
                    ConnectionListener listener = (ConnectionListener) connectCallback;
                    listener.connection.setState(Printer.Connection.State.CONNECTED);
                    // The latch may be null, in which case nothing is released.
                    CountDownLatch latch = (CountDownLatch) PrinterConnection.getConnectLatch(listener.connection).get();
                    if (latch != null) {
                        latch.countDown();
                    }
                    return;
                }
            }
        }
        ((ConnectionListener) connectCallback).onConnectionFailed();
    }

    /**
     * Inner class so it can reach the enclosing transport's pendingAction; it reacts only to the
     * custom permission action registered in scanDevices.
     */
    class PermissionReceiver extends BroadcastReceiver {
        private PermissionReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(UsbTransport.TAG, "onReceive()  threadName - " + Thread.currentThread().getName());
            if ("com.android.example.USB_PERMISSION".equals(action)) {
                // Locks this receiver instance, serialising overlapping deliveries to it.
                synchronized (this) {
                    // The device and grant flag come from the standard UsbManager extras "device"
                    // and "permission"; a missing flag counts as denied.
                    UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra("device");
                    if (intent.getBooleanExtra("permission", false)) {
                        // A grant with no device extra does nothing, leaving the receiver
                        // registered and the pending action unrun.
                        if (usbDevice != null) {
                            Log.d(UsbTransport.TAG, "permission ok for device " + usbDevice);
                            if (UsbTransport.this.pendingAction != null) {
                                ((PermissionHandler) UsbTransport.this.pendingAction).onPermissionResult(true);
                            }
                            UsbTransport.resetPending(UsbTransport.this);
                        }
                    } else {
                        Log.i(UsbTransport.TAG, "permission denied for device " + usbDevice);
                        if (UsbTransport.this.pendingAction != null) {
                            ((PermissionHandler) UsbTransport.this.pendingAction).onPermissionResult(false);
                        }
                        UsbTransport.resetPending(UsbTransport.this);
                    }
                }
            }
        }
    }
}
