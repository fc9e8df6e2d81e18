package org.zeroturnaround.jrebel.integration.gwt.requestfactory;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * @see com.google.web.bindery.requestfactory.server.ResolverServiceLayer
 */
public class ResolverServiceLayerUpdater {

  private static final Logger log = LoggerFactory.getLogger("GWT");

  public static final List<Pair> records = new ArrayList<Pair>();

  public static UpdateCheck updateCheck = new UpdateCheck();

  /**
   * Set by lock and cleared by unlock; while it is set, record ignores every call.
   */
  private static boolean lock = false;

  public static synchronized void record(Class klass,  ClassLoader cl) {
    if (lock) {
      if (log.isTraceEnabled()) {
        log.trace("ResolverServiceLayerUpdater ignore locked {} {} ", klass, MiscUtil.identityToString(cl));
      }
      return;
    }
    // Classes are compared with equals, so the first class loader recorded for a class is the one
    // kept and a later loader for the same class is dropped.
    for (Pair pair : records) {
      if (klass.equals(pair.getRecordedClass())) {
        log.info("ResolverServiceLayerUpdater ignored adding " + klass);
        return;
      }
    }
    records.add(new Pair(klass, cl));
    log.info("ResolverServiceLayerUpdater add {} {} ", klass, MiscUtil.identityToString(cl));
  }

  public static synchronized boolean update() {
    return updateCheck.update();
  }

  public static synchronized List<Pair> getRecords() {
    // Returned as a copy so the caller can iterate while later record calls change the shared
    // list.
    return new ArrayList<Pair>(records);
  }

  public static class Pair {
    private Class klass;
    private ClassLoader classLoader;

    public Pair(Class klass, ClassLoader classLoader) {
      this.klass = klass;
      this.classLoader = classLoader;
    }

    public Class getRecordedClass() {
      return klass;
    }

    public ClassLoader getClassLoader() {
      return classLoader;
    }

  }

  public static class UpdateCheck implements ClassEventListener {

    public volatile boolean update;

    public UpdateCheck() {
      // Registers itself when constructed, so the static instance starts listening as soon as the
      // outer class is initialised.
      ReloaderFactory.getInstance().addClassReloadListener(this);
    }

    public void onClassEvent(int eventType, Class<?> klass) {
      // Any event type sets the flag; which class changed is not checked.
      update = true;
    }

    public int priority() {
      return PRIORITY_DEFAULT;
    }

    public boolean update() {
      // Returns the flag and resets it, so one reload makes only the next call return true.
      boolean update = this.update;
      this.update = false;
      return update;
    }

  }

  public synchronized static void lock() {
    lock = true;
  }

  public synchronized static void unlock() {
    lock = false;
  }

}
