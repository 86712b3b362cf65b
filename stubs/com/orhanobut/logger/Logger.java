/*
 * Stand-in for the com.orhanobut:logger library, which no registry here serves: the members the app
 * calls. Each line goes to every added LogAdapter that is loggable for its priority.
 */
package com.orhanobut.logger;

import android.util.Log;
import java.util.ArrayList;
import java.util.List;

public final class Logger {
  private static final List<LogAdapter> logAdapters = new ArrayList<>();

  private Logger() {}

  public static void addLogAdapter(LogAdapter adapter) {
    synchronized (logAdapters) { logAdapters.add(adapter); }
  }

  public static void clearLogAdapters() {
    synchronized (logAdapters) { logAdapters.clear(); }
  }

  public static void d(String message, Object... args) { log(Log.DEBUG, null, message, args); }

  public static void d(Object object) { log(Log.DEBUG, null, String.valueOf(object)); }

  public static void i(String message, Object... args) { log(Log.INFO, null, message, args); }

  public static void w(String message, Object... args) { log(Log.WARN, null, message, args); }

  public static void e(String message, Object... args) { log(Log.ERROR, null, message, args); }

  public static void e(Throwable throwable, String message, Object... args) { log(Log.ERROR, throwable, message, args); }

  private static void log(int priority, Throwable throwable, String message, Object... args) {
    String text = args == null || args.length == 0 ? message : String.format(message, args);
    if (throwable != null) text = text + " : " + Log.getStackTraceString(throwable);
    synchronized (logAdapters) {
      for (LogAdapter adapter : logAdapters) {
        if (adapter.isLoggable(priority, null)) adapter.log(priority, null, text);
      }
    }
  }
}
