/* Stand-in for the Sunmi printer SDK (com.sunmi.peripheral.printer, a device library): its binding error. */
package com.sunmi.peripheral.printer;

public class InnerPrinterException extends Exception {
  public InnerPrinterException(String message) {
    super(message);
  }
}
