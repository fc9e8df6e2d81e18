/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassDefinition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/** Redefines a class whose class file is newer than its load, then tells its listeners. */
public class Reloader {
  private static final Logger log = LoggerFactory.getInstance();

  private final Map<Class<?>, List<ClassEventListener>> listeners = new WeakHashMap<Class<?>, List<ClassEventListener>>();
  private final List<ClassEventListener> global = new CopyOnWriteArrayList<ClassEventListener>();
  private final Map<ClassLoader, Map<String, Long>> loadTimes = new WeakHashMap<ClassLoader, Map<String, Long>>();
  private final Map<Class<?>, Resource> origins = new WeakHashMap<Class<?>, Resource>();

  public synchronized void addClassReloadListener(Class<?> klass, ClassEventListener listener) {
    List<ClassEventListener> list = listeners.get(klass);
    if (list == null) {
      listeners.put(klass, list = new CopyOnWriteArrayList<ClassEventListener>());
    }
    list.add(listener);
  }

  public void addClassReloadListener(ClassEventListener listener) {
    global.add(listener);
  }

  synchronized void loaded(ClassLoader cl, String className) {
    Map<String, Long> times = loadTimes.get(cl);
    if (times == null) {
      loadTimes.put(cl, times = new HashMap<String, Long>());
    }
    times.put(className, System.currentTimeMillis());
  }

  synchronized void setOrigin(Class<?> klass, Resource resource) {
    origins.put(klass, resource);
  }

  public boolean checkAndReload(Class<?> klass) {
    List<ClassEventListener> toTell;
    synchronized (this) {
      Map<String, Long> times = loadTimes.get(klass.getClassLoader());
      Long loaded = times == null ? null : times.get(klass.getName());
      Resource file = origins.get(klass);
      if (file == null && klass.getClassLoader() != null) {
        file = ResourceUtil.asResource(klass.getClassLoader().getResource(klass.getName().replace('.', '/') + ".class"));
      }
      long modified = file == null ? 0 : file.lastModified();
      if (loaded == null || modified <= loaded) {
        return false;
      }
      try {
        Agent.instrumentation.redefineClasses(new ClassDefinition(klass, file.getBytes()));
      } catch (Throwable t) {
        log.error("Cannot reload " + klass.getName(), t);
        return false;
      }
      times.put(klass.getName(), modified);
      log.info("Reloaded class {}", klass.getName());
      toTell = new ArrayList<ClassEventListener>(global);
      if (listeners.get(klass) != null) {
        toTell.addAll(listeners.get(klass));
      }
    }
    Collections.sort(toTell, new Comparator<ClassEventListener>() {
      public int compare(ClassEventListener a, ClassEventListener b) {
        return Integer.compare(b.priority(), a.priority());
      }
    });
    for (ClassEventListener listener : toTell) {
      listener.onClassEvent(ClassEventListener.EVENT_RELOADED, klass);
    }
    return true;
  }
}
