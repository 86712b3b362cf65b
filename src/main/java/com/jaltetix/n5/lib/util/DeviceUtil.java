/*
 * Binds to the remote device info service over AIDL and keeps its proxy in one static field that
 * every caller shares. bindDeviceService resolves the service by its action name, the static
 * connection stores the proxy on connect and clears it on disconnect, and getSerialNo calls
 * through that proxy. A connection must have been delivered before getSerialNo is called,
 * otherwise the null field throws NullPointerException.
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

import com.jaltetix.n5.lib.exception.NoInitDeviceException;
import com.jaltetix.n5.server.aidl.IDeviceInfoService;

import java.util.List;

public class DeviceUtil {
	public static IDeviceInfoService mDeviceService;

	public static ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mDeviceService = IDeviceInfoService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mDeviceService = null;
		}
	};

	public static void bindDeviceService(Context context) {
		Context appContext = context.getApplicationContext();

		PackageManager pm = context.getPackageManager();

		Intent implicitIntent = new Intent("com.jaltetix.n5.server.aidl.IDeviceInfoService");
		List<ResolveInfo> services = pm.queryIntentServices(implicitIntent, 0);
		// A bind happens only when exactly one installed service answers the action; with none or
		// several, nothing is bound and nothing is reported.
		if (services != null && services.size() == 1) {
			// Create ComponentName
			ResolveInfo service = services.get(0);
			String pkg = service.serviceInfo.packageName;
			String cls = service.serviceInfo.name;
			ComponentName comp = new ComponentName(pkg, cls);

			// Bind Service
			Intent explicitIntent = new Intent(implicitIntent);
			// bindService needs an explicit component, because Android from version 5.0 rejects
			// implicit service intents.
			explicitIntent.setComponent(comp);
			appContext.bindService(explicitIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}

	}

	public static String getSerialNo() throws RemoteException {
		return mDeviceService.getSerialNo();
	}

	public static void initDevice(Context context) throws NoInitDeviceException {
		bindDeviceService(context);
		// bindService returns before onServiceConnected runs, so this check passes only if an
		// earlier bind has already delivered the proxy.
		if (mDeviceService == null) {
			throw new NoInitDeviceException();
		}
	}

	public static void unbindDeviceService(Context context) {
		// Bound through the application context, so it is unbound through it too.
		context.getApplicationContext().unbindService(mServiceConnection);
		// The field is cleared here because unbindService does not trigger onServiceDisconnected.
		mDeviceService = null;
	}

}
