/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel;

public class LoggerFactory {
  private static final Logger INSTANCE = new Logger("host");

  public static Logger getInstance() {
    return INSTANCE;
  }

  public static Logger getLogger(String prefix) {
    return new Logger(prefix);
  }
}
