/*
 * Wraps a remote card reader service bound over AIDL, with its proxy held in one static field that
 * the connection callback sets on connect and clears on disconnect. After bindReaderService or
 * initReader has connected, searchCard, stopSearch, readUid, authority, readBlock and writeBlock
 * pass straight through to that proxy. readBlock takes a block callback with each call, while the
 * register and unregister methods attach or detach callbacks on the service separately. Every
 * wrapper throws NullPointerException while no proxy is held.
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

import com.jaltetix.n5.lib.exception.NoInitReaderException;
import com.jaltetix.n5.server.aidl.IOnReadBlockCallback;
import com.jaltetix.n5.server.aidl.IOnReadCallback;
import com.jaltetix.n5.server.aidl.IOnWriteBlockCallback;
import com.jaltetix.n5.server.aidl.IReaderService;

import java.util.List;

public class ReaderUtil {
	/**
	 * This is null before the first connection and again after onServiceDisconnected, and it is
	 * shared by every caller in the process.
	 */
	public static IReaderService mReaderService = null;

	public static ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mReaderService = IReaderService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mReaderService = null;
		}
	};

	/**
	 * The service's int result is returned unchanged, and this wrapper does not interpret it.
	 */
	public static int authority(int sectorNo, int keyNo, String keyValue, String uid) throws RemoteException {
		return mReaderService.authority(sectorNo, keyNo, keyValue, uid);
	}

	public static void bindReaderService(Context context) {
		Context appContext = context.getApplicationContext();

		PackageManager pm = context.getPackageManager();

		Intent implicitIntent = new Intent("com.jaltetix.n5.server.aidl.IReaderService");
		List<ResolveInfo> services = pm.queryIntentServices(implicitIntent, 0);
		// A bind is made only when exactly one installed service matches the action; otherwise
		// nothing happens and nothing is reported.
		if (services != null && services.size() == 1) {
			// Create ComponentName
			ResolveInfo service = services.get(0);
			String pkg = service.serviceInfo.packageName;
			String cls = service.serviceInfo.name;
			ComponentName comp = new ComponentName(pkg, cls);

			// Bind Service
			Intent explicitIntent = new Intent(implicitIntent);
			// An explicit component is required because Android from version 5.0 rejects implicit
			// intents passed to bindService.
			explicitIntent.setComponent(comp);
			appContext.bindService(explicitIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}

	}

	public static void initReader(Context context) throws NoInitReaderException {
		bindReaderService(context);
		// bindService delivers the proxy later through onServiceConnected, so this check passes
		// only when an earlier bind has already connected.
		if (mReaderService == null) {
			throw new NoInitReaderException();
		}
	}

	public static void readBlock(int sectorNo, int blockNo, IOnReadBlockCallback cb) throws RemoteException {
		mReaderService.readBlock(sectorNo, blockNo, cb);
	}

	public static String readUid() throws RemoteException {
		return mReaderService.readUid();
	}

	public static void registerReadBlkCallback(IOnReadBlockCallback cb) throws RemoteException {
		mReaderService.registerReadBlkCallback(cb);
	}

	public static void registerReadCallback(IOnReadCallback cb) throws RemoteException {
		mReaderService.registerReadCallback(cb);
	}

	public static void registerWriteBlkCallback(IOnWriteBlockCallback cb) throws RemoteException {
		mReaderService.registerWriteBlkCallback(cb);
	}

	public static void searchCard(int delay) throws RemoteException {
		mReaderService.searchCard(delay);
	}

	public static void stopSearch() throws RemoteException {
		mReaderService.stopSearch();
	}

	public static void unregisterReadBlkCallback(IOnReadBlockCallback cb) throws RemoteException {
		mReaderService.unregisterReadBlkCallback(cb);
	}

	public static void unregisterReadCallback(IOnReadCallback cb) throws RemoteException {
		mReaderService.unregisterReadCallback(cb);
	}

	public static void unregisterWriteBlkCallback(IOnWriteBlockCallback cb) throws RemoteException {
		mReaderService.unregisterWriteBlkCallback(cb);
	}

	/**
	 * The parameters arrive as sector, block, content but are forwarded as sector, content, block,
	 * the order the service call lists them in.
	 */
	public static void writeBlock(int sectorNo, int blockNo, String content) throws RemoteException {
		mReaderService.writeBlock(sectorNo, content, blockNo);
	}

}
