/*
 * Dispatches the launching intent's action to the IAction that was registered through setAction,
 * passing along the MSG extra, and then finishes at once without showing any screen of its own.
 * mAction is static, so setAction must be called before an intent arrives.
 */
package com.jaltetix.n5.lib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class ActionActivity extends Activity {
	public static final String TAG = "ActionActivity";
	public static IAction mAction;

	public static void setAction(IAction action) {
		mAction = action;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null) {
			final String action = intent.getAction();
			final String msg = intent.getStringExtra("MSG");
			if ("INIT".equals(action)) {
				if (mAction == null) {
					Log.w(TAG, "Please implement IAction and setAction in Application first!");
				} else {
					mAction.onInit(this, msg);
				}
			} else if ("GOTO".equals(action)) {
				if (mAction == null) {
					Log.w(TAG, "Please implement IAction and setAction in Application first!");
				} else {
					mAction.onGoto(this, msg);
				}
			} else if ("BACK".equals(action)) {
				// Return to the main activity of the calling app
				Intent i = new Intent();
				// BACK launches a fixed component in another package by its explicit name, and
				// startActivity throws if that activity is not installed.
				i.setComponent(new ComponentName("com.ion.teller", "com.ion.teller.presentation.activity.MainActivity"));
				i.putExtra("MSG", msg);
				startActivity(i);
			} else {
				Log.w(TAG, "No this action!");
			}
		}

		// This runs on every branch, including unknown actions and a null intent.
		finish();
	}

}
