/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel;

public class ServletIntegrationFactory {
  private static final ServletIntegration INSTANCE = new ServletIntegration();

  public static ServletIntegration getInstance() {
    return INSTANCE;
  }
}
