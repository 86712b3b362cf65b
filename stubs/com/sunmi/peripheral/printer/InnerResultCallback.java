/* Stand-in for the Sunmi printer SDK (com.sunmi.peripheral.printer): the result of a printer service call. */
package com.sunmi.peripheral.printer;

public abstract class InnerResultCallback {
  /** Whether the command was taken. */
  public abstract void onRunResult(boolean isSuccess);

  public abstract void onReturnString(String result);

  public abstract void onRaiseException(int code, String msg);

  /** The result of a buffered print (exitPrinterBufferWithCallback): 0 when printed. */
  public abstract void onPrintResult(int code, String msg);
}
