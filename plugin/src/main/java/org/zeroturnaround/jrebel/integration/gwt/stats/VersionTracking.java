/*
 * Guesses the GWT version from which marker classes a class loader can see and records it with the
 * JRebel statistics collector under the key "gwt". `reportGwt` records only when nothing, or
 * "unidentified", is stored yet. `reportGwtDevmode` always overwrites the value and appends
 * "-dev". Both methods share the probe logic in `findGwtVersionNumber`.
 */
package org.zeroturnaround.jrebel.integration.gwt.stats;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

public class VersionTracking {

  private static final String PLUGIN_NAME = "gwt";
  private static final String UNIDENTIFIED = "unidentified";
  private static final Logger log = LoggerFactory.getLogger("GWT");

  public static void reportGwt(ClassLoader cl) {
    final StatisticsCollector collector = StatisticsCollectorFactory.getInstance();
    // A concrete version already recorded is kept, while a missing or "unidentified" entry is
    // retried with this loader.
    if (collector.getFrameworkItem(PLUGIN_NAME) == null || UNIDENTIFIED.equals(collector.getFrameworkItem(PLUGIN_NAME))) {
      String versionString = findGwtVersionNumber(cl);
      log.info("detected version " + versionString);
      collector.addFrameworkStatisticsItem(PLUGIN_NAME, versionString);
    }
  }

  public static void reportGwtDevmode(Class<?> server) {
    // For example, a loader that reaches only the 2.5.x probe gives "2.5.x-dev".
    String versionString = findGwtVersionNumber(server.getClassLoader()) + "-dev";
    log.info("detected version " + versionString);
    final StatisticsCollector collector = StatisticsCollectorFactory.getInstance();
    collector.addFrameworkStatisticsItem(PLUGIN_NAME, versionString);
  }

  private static String findGwtVersionNumber(ClassLoader cl) {
    // Probes are checked from oldest to newest and each hit overwrites the last, so the newest
    // visible marker wins. For example, a loader that sees EventBus and RequestBatcher but not
    // ClassComparator gives "2.4.x".
    String bestGuess = UNIDENTIFIED;
    try {
      if (cl.getResource("com/google/gwt/i18n/shared/BidiFormatter.class") != null) {
        bestGuess = "2.1.x";
      }
      if (cl.getResource("com/google/gwt/resources/client/CommonResources.class") != null) {
        bestGuess = "2.2.x";
      }
      if (cl.getResource("com/google/web/bindery/event/shared/EventBus.class") != null) {
        bestGuess = "2.3.x";
      }
      if (cl.getResource("com/google/web/bindery/requestfactory/gwt/client/RequestBatcher.class") != null) {
        bestGuess = "2.4.x";
      }
      if (cl.getResource("com/google/web/bindery/requestfactory/vm/impl/ClassComparator.class") != null) {
        bestGuess = "2.5.x";
      }
      if (cl.getResource("com/google/gwt/core/client/impl/UnloadSupport.class") != null) {
        bestGuess = "2.6.x";
      }
      if (cl.getResource("com/google/web/bindery/requestfactory/server/Pair.class") != null) {
        bestGuess = "2.7.x";
      }
    } catch (Exception e) {
      // keep the best guess found so far
    }
    // "unidentified" when no probe class is found, which reportGwtDevmode turns into
    // "unidentified-dev".
    return bestGuess;
  }
}
