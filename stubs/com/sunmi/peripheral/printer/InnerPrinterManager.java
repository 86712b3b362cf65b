/*
 * Stand-in for the Sunmi printer SDK (com.sunmi.peripheral.printer): binds the built-in printer's
 * service. The built-in printer here is the stand-in SunmiPrinterService, one per process, which
 * writes what it prints to a file (devices.DeviceOutput); bindService connects at once.
 */
package com.sunmi.peripheral.printer;

import android.content.Context;

public class InnerPrinterManager {
  private static final InnerPrinterManager instance = new InnerPrinterManager();
  private SunmiPrinterService service;

  public static InnerPrinterManager getInstance() {
    return instance;
  }

  public synchronized boolean bindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
    if (context == null || callback == null) throw new InnerPrinterException("parameter must not be null");
    if (service == null || service.context != context.getApplicationContext()) service = new SunmiPrinterService(context.getApplicationContext());
    callback.onConnected(service);
    return true;
  }

  public void unBindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
    if (context == null || callback == null) throw new InnerPrinterException("parameter must not be null");
  }
}
