/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatisticsCollector {
  private final Map<String, String> items = new ConcurrentHashMap<String, String>();

  public String getFrameworkItem(String name) {
    return items.get(name);
  }

  public void addFrameworkStatisticsItem(String name, String value) {
    items.put(name, value);
    LoggerFactory.getInstance().info("statistics: {} = {}", name, value);
  }
}
