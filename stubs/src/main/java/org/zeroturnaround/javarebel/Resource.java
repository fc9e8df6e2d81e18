/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel;

public interface Resource {
  byte[] getBytes();

  long lastModified();
}
