/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.zeroturnaround.javarebel.ReloaderFactory;

public class ReloaderUtil {
  /** Checks the classes named, then all the reloadable classes of the host. */
  public static boolean checkAndReload(Collection<Class<?>> classes) {
    List<Class<?>> copy;
    synchronized (classes) {
      copy = new ArrayList<Class<?>>(classes);
    }
    boolean reloaded = false;
    for (Class<?> klass : copy) {
      reloaded |= ReloaderFactory.getInstance().checkAndReload(klass);
    }
    return ReloaderFactory.getInstance().checkAll() | reloaded;
  }
}
