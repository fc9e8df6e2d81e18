/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel;

import java.util.Arrays;
import java.util.List;

/**
 * Prints the enabled levels to standard error, filling in {} placeholders. Fixed overloads, no
 * varargs, since injected source compiled by javassist cannot use varargs.
 */
public class Logger {
  private static final List<String> LEVELS = Arrays.asList("trace", "debug", "info", "warn", "error");

  private final String prefix;

  Logger(String prefix) {
    this.prefix = prefix;
  }

  public Logger productPrefix(String prefix) {
    return new Logger(prefix);
  }

  public boolean isTraceEnabled() {
    return threshold() <= 0;
  }

  public boolean isDebugEnabled() {
    return threshold() <= 1;
  }

  public StopWatch createStopWatch(String name) {
    return new StopWatch(this, name);
  }

  public void trace(String msg) { log(0, msg); }
  public void trace(String msg, Object a) { log(0, msg, a); }
  public void trace(String msg, Object a, Object b) { log(0, msg, a, b); }
  public void trace(String msg, Object a, Object b, Object c, Object d) { log(0, msg, a, b, c, d); }
  public void debug(String msg) { log(1, msg); }
  public void debug(String msg, Object a) { log(1, msg, a); }
  public void debug(String msg, Object a, Object b) { log(1, msg, a, b); }
  public void info(String msg) { log(2, msg); }
  public void info(String msg, Object a) { log(2, msg, a); }
  public void info(String msg, Object a, Object b) { log(2, msg, a, b); }
  public void error(String msg, Throwable t) { log(4, msg, t); }

  /** The level from the setting rebel.log.level, read on each call. */
  private static int threshold() {
    return Math.max(0, LEVELS.indexOf(System.getProperty("rebel.log.level", "info").toLowerCase()));
  }

  private void log(int level, String msg, Object... args) {
    if (level < threshold()) {
      return;
    }
    StringBuilder sb = new StringBuilder("[" + prefix + "] " + LEVELS.get(level).toUpperCase() + " ");
    String text = msg == null ? "" : msg;
    Throwable thrown = null;
    int next = 0;
    for (Object arg : args) {
      int at = text.indexOf("{}", next);
      if (at < 0) {
        if (arg instanceof Throwable) {
          thrown = (Throwable) arg;
        }
        continue;
      }
      text = text.substring(0, at) + arg + text.substring(at + 2);
      next = at + String.valueOf(arg).length();
    }
    System.err.println(sb.append(text));
    if (thrown != null) {
      thrown.printStackTrace();
    }
  }
}
