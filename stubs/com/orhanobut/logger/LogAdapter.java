/* Stand-in for com.orhanobut.logger.LogAdapter (see Logger). */
package com.orhanobut.logger;

public interface LogAdapter {
  boolean isLoggable(int priority, String tag);

  void log(int priority, String tag, String message);
}
