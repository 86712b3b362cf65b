/* Stand-in for the Sunmi printer SDK (com.sunmi.peripheral.printer): told when the printer service is bound or lost. */
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
  public abstract void onConnected(SunmiPrinterService service);

  public abstract void onDisconnected();
}
