/* Stand-in for com.orhanobut.logger.FormatStrategy (see Logger): turns a log line into its output. */
package com.orhanobut.logger;

public interface FormatStrategy {
  void log(int priority, String tag, String message);
}
