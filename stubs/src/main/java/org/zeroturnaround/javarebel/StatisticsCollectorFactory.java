/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel;

public class StatisticsCollectorFactory {
  private static final StatisticsCollector INSTANCE = new StatisticsCollector();

  public static StatisticsCollector getInstance() {
    return INSTANCE;
  }
}
