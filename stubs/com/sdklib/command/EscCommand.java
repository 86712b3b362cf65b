/*
 * Stand-in for the EC Line printer SDK's command object (com.sdklib.command.EscCommand), the
 * members ECLinePrinter calls. The USB printer is the file ecline.prn in the device output folder
 * (devices.DeviceOutput): the commands built (ESC/POS) are appended to it on c(). Its status byte
 * (`deviceStatus`: bit 2 cover open, bit 5 paper end, bit 6 other error; the hardware sets it) is
 * read back through the port `a` after a status request e().
 */
package com.sdklib.command;

import android.content.Context;
import android.graphics.Bitmap;
import devices.DeviceOutput;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class EscCommand {
  /** The shared instance. */
  public static EscCommand b_4;
  public static volatile int deviceStatus = 0;

  /** The connection's port: a(buffer, timeout) reads the printer's reply, -1 when not connected. */
  public final Port a = new Port();

  private final ByteArrayOutputStream commands = new ByteArrayOutputStream();
  private Context context;
  private volatile boolean connected;
  private volatile boolean statusRequested;

  public class Port {
    public int a(byte[] buffer, int timeout) {
      if (!connected) return -1;
      if (!statusRequested) return 0;
      statusRequested = false;
      buffer[0] = (byte) deviceStatus;
      return 1;
    }
  }

  /** Connects; calls the callback's a() when the printer can't be reached. */
  public void a(Context context, b.e.a_2 onFailure) throws IOException {
    this.context = context.getApplicationContext();
    File folder = DeviceOutput.file(context, "ecline.prn").getParentFile();
    connected = folder.isDirectory() && folder.canWrite();
    if (!connected) onFailure.a();
  }

  /** Whether connected. */
  public boolean b() {
    return connected;
  }

  /** Disconnects. */
  public void a() {
    connected = false;
    commands.reset();
  }

  /** Requests the status byte (DLE EOT). */
  public void e() {
    statusRequested = true;
  }

  /** Initializes the printer (ESC @), dropping commands not sent. */
  public void d() {
    commands.reset();
    add(0x1B, '@');
  }

  /** Feeds n lines (ESC d n). */
  public void a(byte n) {
    add(0x1B, 'd', n);
  }

  /** Sets the justification (ESC a n). */
  public void a(b.e.a.a_2.a_3 justification) {
    add(0x1B, 'a', justification.ordinal());
  }

  /** Adds the bitmap, scaled to width, as a raster image (GS v 0). */
  public void a(Bitmap bitmap, int width, int mode) {
    Bitmap scaled = width == bitmap.getWidth() ? bitmap
        : Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
    byte[] raster = DeviceOutput.raster(scaled);
    commands.write(raster, 0, raster.length);
  }

  /** Sends the commands built to the printer. */
  public void c() throws IOException {
    if (!connected || !DeviceOutput.append(context, "ecline.prn", commands.toByteArray())) {
      throw new IOException("IO error.Please check whether the equipment is normal.");
    }
    commands.reset();
  }

  private void add(int... bytes) {
    for (int b : bytes) commands.write(b);
  }
}
