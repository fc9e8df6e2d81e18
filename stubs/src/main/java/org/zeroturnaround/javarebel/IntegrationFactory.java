/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel;

public class IntegrationFactory {
  private static final Integration INSTANCE = new Integration();

  public static Integration getInstance() {
    return INSTANCE;
  }
}
