/*
 * Stand-in for the Sunmi printer SDK's printer service (com.sunmi.peripheral.printer): the built-in
 * printer, which writes what it is given to sunmi.prn in the device output folder
 * (devices.DeviceOutput): text as UTF-8, raw data as is, bitmaps as ESC/POS raster. In buffer mode
 * the job is written when the buffer is committed, and only while the printer is in its normal state.
 */
package com.sunmi.peripheral.printer;

import android.content.Context;
import android.graphics.Bitmap;
import devices.DeviceOutput;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class SunmiPrinterService {
  /** The printer's state as updatePrinterState reports it: 1 normal, 2 preparing, 3 abnormal communication, 4 out of paper, 5 overheated, 6 cover open; the hardware sets it. */
  public static volatile int printerState = 1;

  final Context context;
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  private boolean buffering;

  SunmiPrinterService(Context context) {
    this.context = context;
  }

  public String getPrinterSerialNo() {
    return "STANDIN";
  }

  public String getPrinterModal() {
    return "Sunmi stand-in";
  }

  public int updatePrinterState() {
    return printerState;
  }

  public synchronized void printerInit(InnerResultCallback cb) {
    buffer.reset();
    buffering = false;
    write(new byte[] {0x1B, '@'}, cb);
  }

  public synchronized void enterPrinterBuffer(boolean clean) {
    if (clean) buffer.reset();
    buffering = true;
  }

  public synchronized void exitPrinterBufferWithCallback(boolean commit, InnerResultCallback cb) {
    buffering = false;
    int state = printerState;
    boolean printed = commit && state == 1 && DeviceOutput.append(context, "sunmi.prn", buffer.toByteArray());
    buffer.reset();
    if (cb != null) cb.onPrintResult(printed || !commit ? 0 : state, printed ? "printed" : "printer state " + state);
  }

  public void printText(String text, InnerResultCallback cb) {
    write(text.getBytes(StandardCharsets.UTF_8), cb);
  }

  public void printBitmap(Bitmap bitmap, InnerResultCallback cb) {
    write(DeviceOutput.raster(bitmap), cb);
  }

  public void sendRAWData(byte[] data, InnerResultCallback cb) {
    write(data, cb);
  }

  public void lineWrap(int lines, InnerResultCallback cb) {
    write(new byte[] {0x1B, 'd', (byte) lines}, cb);
  }

  public void autoOutPaper(InnerResultCallback cb) {
    lineWrap(4, cb);
  }

  public void cutPaper(InnerResultCallback cb) {
    write(new byte[] {0x1D, 'V', 1}, cb);
  }

  private synchronized void write(byte[] data, InnerResultCallback cb) {
    boolean ok = true;
    if (buffering) buffer.write(data, 0, data.length);
    else ok = printerState == 1 && DeviceOutput.append(context, "sunmi.prn", data);
    if (cb != null) cb.onRunResult(ok);
  }
}
