/* Stand-in for com.orhanobut.logger.AndroidLogAdapter (see Logger): every line to logcat. */
package com.orhanobut.logger;

import android.util.Log;

public class AndroidLogAdapter implements LogAdapter {
  @Override public boolean isLoggable(int priority, String tag) { return true; }

  @Override public void log(int priority, String tag, String message) {
    Log.println(priority, tag == null ? "PRETTY_LOGGER" : tag, message);
  }
}
