/*
 * Stand-in for the Nexgo N5 terminal's printer AIDL (com.jaltetix.n5.server.aidl): the print result
 * callback. In-process only: Stub.asInterface returns the local object (the stand-in service runs
 * in the app's process).
 */
package com.jaltetix.n5.server.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOnPrintCallback extends IInterface {
  void onPrintResult(int resultCode) throws RemoteException;

  abstract class Stub extends Binder implements IOnPrintCallback {
    private static final String DESCRIPTOR = "com.jaltetix.n5.server.aidl.IOnPrintCallback";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IOnPrintCallback asInterface(IBinder binder) {
      return binder == null ? null : (IOnPrintCallback) binder.queryLocalInterface(DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
