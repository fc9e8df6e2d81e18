/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RequestIntegration {
  private final List<RequestListener> listeners = new CopyOnWriteArrayList<RequestListener>();

  public void addRequestListener(RequestListener listener) {
    listeners.add(listener);
  }

  /** Called at the start of each servlet request: checks the reloadable classes, then tells the listeners. */
  public void beforeRequest() {
    ReloaderFactory.getInstance().checkAll();
    for (RequestListener listener : listeners) {
      try {
        listener.beforeRequest();
      } catch (Throwable t) {
        LoggerFactory.getInstance().error("Request listener " + listener + " failed", t);
      }
    }
  }
}
