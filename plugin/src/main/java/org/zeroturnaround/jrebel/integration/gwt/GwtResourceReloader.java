/*
 * Re-runs GWT rebind for type names whose inputs changed, so generated code follows edits to
 * resource files and watched classes. addResource records each resource URL with the source type
 * names it feeds, addClass registers classes with the reloader, and the RELOAD listener queues a
 * type name whenever such a class reloads. beforeRequest is registered as a request listener when
 * this class initializes. It skips work until the check interval has passed and a host has been
 * given through setHost, then drains the queue through ModuleSpace's non-public rebind. All
 * bookkeeping lives in static synchronized collections shared by request threads and registration
 * calls.
 */
package org.zeroturnaround.jrebel.integration.gwt;

import com.google.gwt.dev.resource.Resource;
import com.google.gwt.dev.shell.ModuleSpace;
import com.google.gwt.dev.util.Name;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.RequestListenerUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class GwtResourceReloader implements RequestListener {

  protected static final Logger log = LoggerFactory.getLogger("GWT");

  /**
   * Keyed by URL string; a second addResource for the same URL replaces the tracker, so its
   * modification state starts over.
   */
  private final static Map<String, MonitoredResource> monitoredResources = Collections.synchronizedMap(new HashMap<String, MonitoredResource>());

  /**
   * Uses the same URL keys as monitoredResources; each name set is synchronized on its own because
   * beforeRequest locks it while copying.
   */
  private final static Map<String, Set<String>> classNamesForResources = Collections.synchronizedMap(new HashMap<String, Set<String>>());

  private final static Set<Class<?>> classes = Collections.synchronizedSet(WeakUtil.<Class<?>> createWeakHashSet());

  /**
   * Source type names waiting for rebind, filled both from changed resources and by RELOAD.
   */
  private final static Set<String> classesToRecreate = Collections.synchronizedSet(new HashSet<String>());

  /**
   * Held only weakly, so beforeRequest treats a cleared reference the same as no host.
   */
  private static WeakReference<ModuleSpace> host = null;

  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  /**
   * Starts at 0, so the first request with a host always runs a full check.
   */
  private volatile long lastCheck = 0;

  public static final GwtResourceReloader INSTANCE = new GwtResourceReloader();

  static {
    // Registration happens as a side effect of loading this class, with the listener wrapped by
    // bindContextClassLoader.
    RequestIntegrationFactory.getInstance().addRequestListener(RequestListenerUtil.bindContextClassLoader(INSTANCE));
  }

  public synchronized void beforeRequest() {
    // Example: with an interval of 3000 ms and lastCheck at 10000, every request before time 13000
    // returns here.
    if (lastCheck + CHECK_INTERVAL > System.currentTimeMillis()) {
      return;
    }

    ModuleSpace host = GwtResourceReloader.host == null ? null : GwtResourceReloader.host.get();
    if (host == null) {
      return;
    }
    StopWatch sw = log.createStopWatch("GWT.beforeRequest");
    ClassLoadHelper.enterRegenerateClasses();
    ClassLoader origClassLoader = Thread.currentThread().getContextClassLoader();
    try {
      // Rebind runs under the host's own loader; the original loader is restored in finally.
      Thread.currentThread().setContextClassLoader(host.getClass().getClassLoader());

      // Walking a synchronized map's key set or a synchronized set must hold its lock, so
      // addResource on another thread waits until the walk is done.
      synchronized (monitoredResources) {
        for (String key : monitoredResources.keySet()) {
          if (monitoredResources.get(key).modified()) {
            log.debug("Resources changed : {}", key);
            Set<String> names = classNamesForResources.get(key);
            synchronized (names) {
              classesToRecreate.addAll(names);
            }
          }
        }
      }
      // Reloading changed watched classes fires RELOAD, which adds more names before the loop
      // reads the queue.
      ReloaderUtil.checkAndReload(classes);
      if (classesToRecreate.size() > 0) {
        Method rebindMethod = ModuleSpace.class.getDeclaredMethod("rebind", String.class);
        rebindMethod.setAccessible(true);
        // assure that no more than 10 levels are cascade.
        for (int i = 0; classesToRecreate.size() > 0 && i < 10; i++) {
          log.trace("Iteration {}, classes to recreate {}", i, classesToRecreate.size());
          // Iterating a copy lets names that RELOAD adds during invoke survive removeAll and be
          // rebound in the next round.
          Set<String> toReinit = new HashSet<String>(classesToRecreate);

          for (String className : toReinit) {
            log.debug("Recreating class: {}", className);
            rebindMethod.invoke(host, className);
          }
          classesToRecreate.removeAll(toReinit);
          // check if no new dependencies were introduced
          ReloaderUtil.checkAndReload(classes);
        }
      }
    } catch (Exception e) {
      // Any failure, including one thrown through reflective invoke, is only logged, and lastCheck
      // is still updated afterwards.
      log.error(null, e);
    } finally {
      ClassLoadHelper.exitRegenerateClasses();
      if (sw != null) {
        sw.stop();
      }
      Thread.currentThread().setContextClassLoader(origClassLoader);
    }

    // Set after the work, so the interval is counted from the end of a pass, not its start.
    lastCheck = System.currentTimeMillis();
    log.debug("Resource reload done {}", classes);
  }

  public boolean rawRequest(Object request, Object response, Object context) {
    return false;
  }

  public void requestFinally() {
  }

  /**
   * Any other object is ignored apart from a debug line; a null argument throws from getClass.
   */
  public static void setHost(Object o) {
    if (o instanceof ModuleSpace) {
      host = new WeakReference<ModuleSpace>((ModuleSpace) o);
    }
    else {
      log.debug("Wrong host for ModuleSpace: {}", o.getClass());
    }
  }

  public static void addClass(Class<?> clazz) {
    // The contains check keeps a class from being given to the reloader's listener registration
    // twice.
    if (!classes.contains(clazz)) {
      log.debug("Listening for clase change: {}", clazz);
      classes.add(clazz);
      ReloaderFactory.getInstance().addClassReloadListener(clazz, RELOAD);
    }
  }

  public static void addResource(Object resource, String className) {
    // Null and non-Resource objects are ignored without logging.
    if (resource != null && resource instanceof Resource) {
      URL url = ((Resource) resource).getURL();
      addResource(url, className);
    }
  }

  public static void addResource(URL url, String className) {
    monitoredResources.put(url.toString(), new MonitoredResource(ResourceUtil.asResource(url), true));
    Set<String> classNames = classNamesForResources.get(url.toString());
    // The first class for a URL creates its name set; later classes join it, and duplicate names
    // collapse.
    if (classNames == null) {
      classNames = Collections.synchronizedSet(new HashSet<String>());
      classNamesForResources.put(url.toString(), classNames);
    }
    classNames.add(className);
    log.debug("Monitoring '{}' for '{}'", url, className);
  }

  public static final ClassEventListener RELOAD = new ClassEventListener() {

    public int priority() {
      return -1000000;
    }

    public void onClassEvent(int eventType, Class<?> clazz) {
      // Converts the binary name to source form, e.g. a nested a$B becomes a.B, the form passed to
      // rebind.
      classesToRecreate.add(Name.BinaryName.toSourceName(clazz.getName()));
      if (log.isDebugEnabled()) {
        log.debug("Regenerate resource : " + Name.BinaryName.toSourceName(clazz.getName()));
      }
    }
  };

}
