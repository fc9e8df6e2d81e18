/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Configuration {
  private final List<ClassIdentityFilter> includeManaged = new CopyOnWriteArrayList<ClassIdentityFilter>();

  /** Milliseconds between checks, from the setting rebel.check_interval. */
  public int getCheckInterval() {
    return Integer.getInteger("rebel.check_interval", 1000);
  }

  public void addIncludeManagedFilter(ClassIdentityFilter filter) {
    includeManaged.add(filter);
  }

  boolean isIncludeManaged(ClassLoader cl, String className) {
    for (ClassIdentityFilter filter : includeManaged) {
      if (filter.matches(cl, className)) {
        return true;
      }
    }
    return false;
  }
}
