/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel.integration.util;

public class SecurityController {
  public interface PrivilegedExceptionAction<T> {
    T run() throws Exception;
  }

  public static class PrivilegedActionException extends Exception {
    PrivilegedActionException(Exception cause) {
      super(cause);
    }
  }

  public static <T> T doWithoutSecurityManager(PrivilegedExceptionAction<T> action) throws PrivilegedActionException {
    try {
      return action.run();
    } catch (Exception e) {
      throw new PrivilegedActionException(e);
    }
  }
}
