package org.zeroturnaround.jrebel.integration.gwt;

import org.zeroturnaround.javarebel.ClassIdentityFilter;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Class used for keeping track of classes that are interested in being triggered by ClassIdentityFilters
 */
public class ClassIdentityFilterAdapter implements ClassIdentityFilter {

  private final Class<?> clazz;

  public ClassIdentityFilterAdapter(Class<?> clazz) {
    this.clazz = clazz;
    // adapter is hooked as a weakly referenced object
    ConfigurationFactory.getInstance().addIncludeManagedFilter(WeakUtil.weakCIF(this));
  }

  /**
   * Matches only when the loader is an instance of the tracked class and is itself a filter; the
   * decision is then delegated to that loader.
   */
  public boolean matches(ClassLoader cl, String name) {
    if (clazz.isInstance(cl) && (cl instanceof ClassIdentityFilter)) {
      return ((ClassIdentityFilter) cl).matches(cl, name);
    }

    return false;
  }
}
