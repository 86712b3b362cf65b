/*
 * Stand-in for the Nexgo N5 terminal's printer service (bound by the action
 * com.jaltetix.n5.server.aidl.IPrinterService). What is appended is kept until startPrint, which
 * writes it to n5.prn in the device output folder (devices.DeviceOutput): text as UTF-8 lines,
 * images as ESC/POS raster, barcode and QR data as text. Status codes: 0 ready, -1005 out of paper,
 * -1010 no device (the output can't be written); the hardware sets `status`.
 */
package com.jaltetix.n5.server;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import com.jaltetix.n5.server.aidl.IOnPrintCallback;
import com.jaltetix.n5.server.aidl.IPrinterService;
import devices.DeviceOutput;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PrinterService extends Service {
  public static volatile int status = 0;

  private final ByteArrayOutputStream page = new ByteArrayOutputStream();
  private final List<IOnPrintCallback> callbacks = new ArrayList<>();

  private final IPrinterService.Stub binder = new IPrinterService.Stub() {
    @Override public int initPrinter() { synchronized (page) { page.reset(); } return status; }
    @Override public int getStatus() { return status; }
    @Override public void appendImage(Bitmap bitmap, int align) { add(DeviceOutput.raster(bitmap)); }
    @Override public void appendPrnStr(String str, int fontSize, int align, boolean isBold) { line(str); }
    @Override public void appendPrnBothStr(String name, String pay, int fontSize, boolean isBold) { line(name + " " + pay); }
    @Override public void appendPrnFormatedStr(String str, String typeface, int align, int fontSize, boolean isBold, boolean isItalic) { line(str); }
    @Override public void appendBarcode(String data, int type, int width, int height, int pos, int align) { line(data); }
    @Override public void appendQRCode(String data, int size, int typeNumber, int level, int align) { line(data); }
    @Override public void feedPaper(int lineUnit) { add(new byte[] {0x1B, 'J', (byte) lineUnit}); }
    @Override public void cutPaper() { add(new byte[] {0x1D, 'V', 1}); }
    // setGray, setLetterSpacing and setTypeface do nothing in this stub, and the text appends
    // ignore size, alignment and bold, which the terminal's own service applies to the print.
    @Override public void setGray(int gray) {}
    @Override public void setLetterSpacing(int letterSpacing) {}
    @Override public void setTypeface(int typeface) {}
    @Override public void registerCallback(IOnPrintCallback cb) { synchronized (callbacks) { callbacks.add(cb); } }
    @Override public void unregisterCallback(IOnPrintCallback cb) { synchronized (callbacks) { callbacks.remove(cb); } }

    @Override public void startPrint(boolean showCutLine, IOnPrintCallback cb) throws RemoteException {
      if (showCutLine) line("--------------------------------");
      int result = status;
      synchronized (page) {
        if (result == 0 && !DeviceOutput.append(PrinterService.this, "n5.prn", page.toByteArray())) result = -1010;
        page.reset();
      }
      List<IOnPrintCallback> all;
      synchronized (callbacks) { all = new ArrayList<>(callbacks); }
      if (cb != null && !all.contains(cb)) all.add(cb);
      for (IOnPrintCallback each : all) each.onPrintResult(result);
    }
  };

  private void add(byte[] bytes) {
    synchronized (page) { page.write(bytes, 0, bytes.length); }
  }

  private void line(String text) {
    add((text + "\n").getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }
}
