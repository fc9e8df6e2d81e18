/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StatisticsCollector {
  private final Map<String, String> items = Collections.synchronizedMap(new HashMap<String, String>());

  public String getFrameworkItem(String name) {
    return items.get(name);
  }

  public void addFrameworkStatisticsItem(String name, String value) {
    items.put(name, value);
    LoggerFactory.getInstance().info("statistics: {} = {}", name, value);
  }
}
