/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RequestIntegration {
  private final List<RequestListener> listeners = new CopyOnWriteArrayList<RequestListener>();

  public void addRequestListener(RequestListener listener) {
    listeners.add(listener);
  }
}
