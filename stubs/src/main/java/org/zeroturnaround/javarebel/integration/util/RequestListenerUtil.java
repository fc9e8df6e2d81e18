/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.RequestListener;

public class RequestListenerUtil {
  /** Runs the listener under the context class loader current at binding time. */
  public static RequestListener bindContextClassLoader(final RequestListener listener) {
    final ClassLoader bound = Thread.currentThread().getContextClassLoader();
    return new RequestListener() {
      public void beforeRequest() {
        ClassLoader old = MiscUtil.getContextClassLoader();
        MiscUtil.setContextClassLoader(bound);
        try {
          listener.beforeRequest();
        } finally {
          MiscUtil.setContextClassLoader(old);
        }
      }

      public boolean rawRequest(Object request, Object response, Object context) {
        return listener.rawRequest(request, response, context);
      }

      public void requestFinally() {
        listener.requestFinally();
      }
    };
  }
}
