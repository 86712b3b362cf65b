/*
 * Stand-in for the Nexgo N5 terminal's printer AIDL (com.jaltetix.n5.server.aidl): the members
 * PrinterUtil calls. In-process only: Stub.asInterface returns the local object bound from the
 * stand-in service com.jaltetix.n5.server.PrinterService.
 */
package com.jaltetix.n5.server.aidl;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPrinterService extends IInterface {
  int initPrinter() throws RemoteException;

  int getStatus() throws RemoteException;

  void appendImage(Bitmap bitmap, int align) throws RemoteException;

  void appendPrnStr(String str, int fontSize, int align, boolean isBold) throws RemoteException;

  void appendPrnBothStr(String nameStr, String payStr, int fontSize, boolean isBold) throws RemoteException;

  void appendPrnFormatedStr(String str, String typeface, int align, int fontSize, boolean isBold, boolean isItalic) throws RemoteException;

  void appendBarcode(String data, int barCodeType, int width, int height, int barcodePos, int align) throws RemoteException;

  void appendQRCode(String data, int size, int typeNumber, int errorCorrectionLevel, int align) throws RemoteException;

  void feedPaper(int lineUnit) throws RemoteException;

  void cutPaper() throws RemoteException;

  void setGray(int gray) throws RemoteException;

  void setLetterSpacing(int letterSpacing) throws RemoteException;

  void setTypeface(int typeface) throws RemoteException;

  void startPrint(boolean showCutLine, IOnPrintCallback cb) throws RemoteException;

  void registerCallback(IOnPrintCallback cb) throws RemoteException;

  void unregisterCallback(IOnPrintCallback cb) throws RemoteException;

  abstract class Stub extends Binder implements IPrinterService {
    private static final String DESCRIPTOR = "com.jaltetix.n5.server.aidl.IPrinterService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * For a binder from another process, queryLocalInterface gives null here, unlike
     * AIDL-generated code, which wraps such a binder in a proxy.
     */
    public static IPrinterService asInterface(IBinder binder) {
      return binder == null ? null : (IPrinterService) binder.queryLocalInterface(DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
