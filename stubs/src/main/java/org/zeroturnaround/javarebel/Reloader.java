/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassDefinition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * Redefines a class whose class file is newer than its load, then tells its listeners; checks all
 * its reloadable classes when asked to.
 */
public class Reloader {
  private static final Logger log = LoggerFactory.getInstance();

  private final Map<Class<?>, List<ClassEventListener>> listeners = new WeakHashMap<Class<?>, List<ClassEventListener>>();
  private final List<ClassEventListener> global = new CopyOnWriteArrayList<ClassEventListener>();
  private final Map<ClassLoader, Map<String, Long>> loadTimes = new WeakHashMap<ClassLoader, Map<String, Long>>();
  private final Map<Class<?>, Resource> origins = new WeakHashMap<Class<?>, Resource>();
  /** The names of the reloadable classes of each loader. */
  private final Map<ClassLoader, Set<String>> reloadable = new WeakHashMap<ClassLoader, Set<String>>();

  public synchronized void addClassReloadListener(Class<?> klass, ClassEventListener listener) {
    List<ClassEventListener> list = listeners.get(klass);
    if (list == null) {
      listeners.put(klass, list = new CopyOnWriteArrayList<ClassEventListener>());
    }
    if (!list.contains(listener)) {
      list.add(listener);
    }
  }

  public void addClassReloadListener(ClassEventListener listener) {
    global.add(listener);
  }

  synchronized void loaded(ClassLoader cl, String className, boolean isReloadable) {
    Map<String, Long> times = loadTimes.get(cl);
    if (times == null) {
      loadTimes.put(cl, times = new HashMap<String, Long>());
    }
    times.put(className, System.currentTimeMillis());
    if (isReloadable) {
      addReloadable(cl, className);
    }
  }

  synchronized void setOrigin(Class<?> klass, Resource resource) {
    origins.put(klass, resource);
    addReloadable(klass.getClassLoader(), klass.getName());
  }

  private void addReloadable(ClassLoader cl, String className) {
    Set<String> names = reloadable.get(cl);
    if (names == null) {
      reloadable.put(cl, names = new HashSet<String>());
    }
    names.add(className);
  }

  /** Checks every reloadable class, on the calling thread; true when any was reloaded. */
  public boolean checkAll() {
    Map<ClassLoader, List<String>> copy = new HashMap<ClassLoader, List<String>>();
    synchronized (this) {
      for (Map.Entry<ClassLoader, Set<String>> entry : reloadable.entrySet()) {
        copy.put(entry.getKey(), new ArrayList<String>(entry.getValue()));
      }
    }
    boolean reloaded = false;
    for (Map.Entry<ClassLoader, List<String>> entry : copy.entrySet()) {
      for (String name : entry.getValue()) {
        try {
          Class<?> klass = Integration.findLoaded(entry.getKey(), name);
          reloaded |= klass != null && checkAndReload(klass);
        } catch (Exception e) {
          log.error("Cannot check " + name, e);
        }
      }
    }
    return reloaded;
  }

  /** The class file: where the class was defined from, else what its registered loader or its loader serves. */
  private Resource classFile(Class<?> klass) {
    Resource file;
    synchronized (this) {
      file = origins.get(klass);
    }
    ClassLoader cl = klass.getClassLoader();
    if (file != null || cl == null) {
      return file;
    }
    ClassResourceSource source = IntegrationFactory.getInstance().getRegisteredSource(cl);
    if (source != null) {
      return source.getClassResource(klass.getName());
    }
    return ResourceUtil.asResource(cl.getResource(klass.getName().replace('.', '/') + ".class"));
  }

  /**
   * Redefines the class outside the lock, so that the class loading it brings can go on in other
   * threads. The change is taken before it is redefined: a failed redefinition waits for the next.
   */
  public boolean checkAndReload(Class<?> klass) {
    Resource file = classFile(klass);
    long modified = file == null ? 0 : file.lastModified();
    List<ClassEventListener> toTell;
    synchronized (this) {
      Map<String, Long> times = loadTimes.get(klass.getClassLoader());
      Long loaded = times == null ? null : times.get(klass.getName());
      if (loaded == null || modified <= loaded) {
        return false;
      }
      times.put(klass.getName(), modified);
      toTell = new ArrayList<ClassEventListener>(global);
      if (listeners.get(klass) != null) {
        toTell.addAll(listeners.get(klass));
      }
    }
    try {
      Agent.instrumentation.redefineClasses(new ClassDefinition(klass, file.getBytes()));
    } catch (Throwable t) {
      log.error("Cannot reload " + klass.getName(), t);
      return false;
    }
    log.info("Reloaded class {}", klass.getName());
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
