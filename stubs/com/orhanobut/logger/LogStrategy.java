/* Stand-in for com.orhanobut.logger.LogStrategy (see Logger): where a formatted line goes. */
package com.orhanobut.logger;

public interface LogStrategy {
  void log(int priority, String tag, String message);
}
