/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel;

public interface ClassIdentityFilter {
  boolean matches(ClassLoader cl, String className);
}
