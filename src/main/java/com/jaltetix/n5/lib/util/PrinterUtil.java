/*
 * Forwards printing calls to a remote printer service bound over AIDL and keeps its proxy in one
 * static field. bindPrinterService resolves the service by its action name and binds through the
 * application context, and the static connection stores the proxy on connect and clears it on
 * disconnect. initPrinter binds and then calls the service's initPrinter. The append, set, feed,
 * cut, status and print methods each pass their arguments straight to the proxy and add no checks
 * or state of their own.
 */
package com.jaltetix.n5.lib.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;

import com.jaltetix.n5.lib.exception.NoInitPrinterException;
import com.jaltetix.n5.server.aidl.IOnPrintCallback;
import com.jaltetix.n5.server.aidl.IPrinterService;

import java.util.List;

import lombok.SneakyThrows;

public class PrinterUtil {
	/**
	 * This is null until onServiceConnected runs and null again after a disconnect; each wrapper
	 * dereferences it, so a call made while it is null throws NullPointerException.
	 */
	public static IPrinterService mPrinterService = null;

	public static ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mPrinterService = IPrinterService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mPrinterService = null;
		}
	};

	public static void appendBarcode(String data, int barCodeType, int width, int height, int barcodePos, int align) throws RemoteException {
		mPrinterService.appendBarcode(data, barCodeType, width, height, barcodePos, align);
	}

	public static void appendImage(Bitmap bitmap, int align) throws RemoteException {
		mPrinterService.appendImage(bitmap, align);
	}

	public static void appendPrnBothStr(String nameStr, String payStr, int fontSize, boolean isBold) throws RemoteException {
		mPrinterService.appendPrnBothStr(nameStr, payStr, fontSize, isBold);
	}

	public static void appendPrnStr(String str, int fontSize, int align, boolean isBold) throws RemoteException {
		mPrinterService.appendPrnStr(str, fontSize, align, isBold);
	}

	public static void appendQRCode(String qrCodeData, int qrCodeSize, int qrCodeTypeNumber, int qrCodeErrorCorrectionLevel, int align) throws RemoteException {
		mPrinterService.appendQRCode(qrCodeData, qrCodeSize, qrCodeTypeNumber, qrCodeErrorCorrectionLevel, align);
	}

	public static void bindPrinterService(Context context) {
		Context appContext = context.getApplicationContext();

		PackageManager pm = context.getPackageManager();

		Intent implicitIntent = new Intent("com.jaltetix.n5.server.aidl.IPrinterService");
		List<ResolveInfo> services = pm.queryIntentServices(implicitIntent, 0);
		// Exactly one resolving service is required; in any other case no bind is made and the
		// field keeps its current value.
		if (services != null && services.size() == 1) {
			// Create ComponentName
			ResolveInfo service = services.get(0);
			String pkg = service.serviceInfo.packageName;
			String cls = service.serviceInfo.name;
			ComponentName comp = new ComponentName(pkg, cls);

			// Bind Service
			Intent explicitIntent = new Intent(implicitIntent);
			// The component is set explicitly because Android from version 5.0 refuses to bind
			// with implicit service intents.
			explicitIntent.setComponent(comp);
			appContext.bindService(explicitIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}

	}

	public static void cutPaper() throws RemoteException {
		mPrinterService.cutPaper();
	}

	public static void feedPaper(int lineUnit) throws RemoteException {
		mPrinterService.feedPaper(lineUnit);
	}

	public static int getStatus() throws RemoteException {
		return mPrinterService.getStatus();
	}

	/**
	 * SneakyThrows lets the checked NoInitPrinterException and RemoteException escape without a
	 * throws clause, so the compiler never prompts callers to catch them.
	 */
	@SneakyThrows
	public static int initPrinter(Context context) {
		bindPrinterService(context);
		// The bind completes asynchronously, so this check passes only when a connection from an
		// earlier bind is already in place; the returned int is the service's result, passed on
		// unchanged.
		if (mPrinterService == null) {
			throw new NoInitPrinterException();
		}
		return mPrinterService.initPrinter();
	}

	public static void registerCallback(IOnPrintCallback cb) throws RemoteException {
		mPrinterService.registerCallback(cb);
	}

	public static void setGray(int gray) throws RemoteException {
		mPrinterService.setGray(gray);
	}

	public static void setLetterSpacing(int letterSpacing) throws RemoteException {
		mPrinterService.setLetterSpacing(letterSpacing);
	}

	public static void setTypeface(int typeface) throws RemoteException {
		mPrinterService.setTypeface(typeface);
	}

	public static void startPrint(boolean showCutLine, IOnPrintCallback cb) throws RemoteException {
		mPrinterService.startPrint(showCutLine, cb);
	}

	public static void unregisterCallback(IOnPrintCallback cb) throws RemoteException {
		mPrinterService.unregisterCallback(cb);
	}

	/**
	 * This overload adds a typeface and italic flag, and it forwards align ahead of fontSize
	 * because that is the order the appendPrnFormatedStr call lists them in.
	 */
	public static void appendPrnStr(String str, String typeface, int fontSize, int align, boolean isBold, boolean isItalic) throws RemoteException {
		mPrinterService.appendPrnFormatedStr(str, typeface, align, fontSize, isBold, isItalic);
	}

}
