/*
 * Binds to a remote scanner service over AIDL and stores its proxy in a static field that the
 * connection callback sets on connect and clears on disconnect. bindScannerService resolves the
 * service by its action name, initScanner binds and then checks for the proxy, and
 * registerCallback, startScan and unregisterCallback pass straight through to it. startScan calls
 * the service's scan. unbindScannerService releases the binding and drops the proxy.
 */
package com.jaltetix.n5.lib.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.jaltetix.n5.lib.exception.NoInitScannerException;
import com.jaltetix.n5.server.aidl.IOnScanCallback;
import com.jaltetix.n5.server.aidl.IScannerService;

import java.util.List;

public class ScannerUtil {
	public static IScannerService mScannerService;

	public static ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mScannerService = IScannerService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mScannerService = null;
		}
	};

	public static void bindScannerService(Context context) {
		Context appContext = context.getApplicationContext();

		PackageManager pm = context.getPackageManager();

		Intent implicitIntent = new Intent("com.jaltetix.n5.server.aidl.IScannerService");
		List<ResolveInfo> services = pm.queryIntentServices(implicitIntent, 0);
		// Exactly one matching service must resolve; if there are none or several, no bind is
		// attempted and the field is left unchanged.
		if (services != null && services.size() == 1) {
			// Create ComponentName
			ResolveInfo service = services.get(0);
			String pkg = service.serviceInfo.packageName;
			String cls = service.serviceInfo.name;
			ComponentName comp = new ComponentName(pkg, cls);

			// Bind Service
			Intent explicitIntent = new Intent(implicitIntent);
			// The component is set explicitly because Android from version 5.0 refuses implicit
			// service intents for binding.
			explicitIntent.setComponent(comp);
			appContext.bindService(explicitIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}

	}

	public static void initScanner(Context context) throws NoInitScannerException {
		bindScannerService(context);

		// The bind is asynchronous, so this throws unless a connection from an earlier bind has
		// already stored the proxy.
		if (mScannerService == null) {
			throw new NoInitScannerException();
		}
	}

	public static void registerCallback(IOnScanCallback cb) throws RemoteException {
		mScannerService.registerCallback(cb);
	}

	public static void startScan() throws RemoteException {
		mScannerService.scan();
	}

	public static void unbindScannerService(Context context) {
		// The static connection is shared, so unbinding drops it for every caller. It was bound
		// through the application context, so it is unbound through it too.
		context.getApplicationContext().unbindService(mServiceConnection);
		// The field is cleared by hand because unbindService does not call onServiceDisconnected,
		// which runs only when the service's process is lost.
		mScannerService = null;
	}

	public static void unregisterCallback(IOnScanCallback cb) throws RemoteException {
		mScannerService.unregisterCallback(cb);
	}

}
