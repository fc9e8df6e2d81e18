/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

/** Per-thread, re-entrant markers: active while entered more often than exited. */
public class MonitorUtil {
  private static final ThreadLocal<Map<String, Integer>> DEPTHS = new ThreadLocal<Map<String, Integer>>() {
    @Override
    protected Map<String, Integer> initialValue() {
      return new HashMap<String, Integer>();
    }
  };

  public static void enter(String key) {
    Integer depth = DEPTHS.get().get(key);
    DEPTHS.get().put(key, depth == null ? 1 : depth + 1);
  }

  public static void exit(String key) {
    Integer depth = DEPTHS.get().get(key);
    if (depth == null || depth <= 1) {
      DEPTHS.get().remove(key);
    } else {
      DEPTHS.get().put(key, depth - 1);
    }
  }

  public static boolean isActive(String key) {
    return DEPTHS.get().containsKey(key);
  }
}
