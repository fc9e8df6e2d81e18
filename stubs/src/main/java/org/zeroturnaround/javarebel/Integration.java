/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/** Keeps processors and class loaders with their sources; finds classes in rebel.xml folders. */
public class Integration {
  private static final Logger log = LoggerFactory.getInstance();
  /** ClassLoader.findLoadedClass, made accessible on first use. */
  private static volatile Method findLoaded;

  private final Map<String, List<ClassBytecodeProcessor>> byName = new ConcurrentHashMap<String, List<ClassBytecodeProcessor>>();
  private final Map<ClassLoader, List<ClassBytecodeProcessor>> byLoader = Collections
      .synchronizedMap(new WeakHashMap<ClassLoader, List<ClassBytecodeProcessor>>());
  private final Map<ClassLoader, ClassResourceSource> sources = Collections
      .synchronizedMap(new WeakHashMap<ClassLoader, ClassResourceSource>());
  final Set<ClassLoader> checking = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<ClassLoader, Boolean>()));

  /**
   * The loader argument is ignored in this stub, so the processor runs for a class of that name in
   * any loader; the real Integration applies it only to that class as loaded by the given class
   * loader.
   */
  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor) {
    byName.computeIfAbsent(className, k -> new CopyOnWriteArrayList<ClassBytecodeProcessor>()).add(processor);
  }

  public void addIntegrationProcessor(ClassLoader cl, ClassBytecodeProcessor processor) {
    synchronized (byLoader) {
      byLoader.computeIfAbsent(cl, k -> new CopyOnWriteArrayList<ClassBytecodeProcessor>()).add(processor);
    }
  }

  public void removeIntegrationProcessor(ClassBytecodeProcessor processor) {
    synchronized (byLoader) {
      for (List<ClassBytecodeProcessor> list : byLoader.values()) {
        list.remove(processor);
      }
    }
    for (List<ClassBytecodeProcessor> list : byName.values()) {
      list.remove(processor);
    }
  }

  public void removeIntegrationProcessors(ClassLoader cl) {
    byLoader.remove(cl);
  }

  public void registerClassLoader(ClassLoader cl, ClassResourceSource source) {
    sources.put(cl, source);
    log.debug("Registered class loader {}", cl);
  }

  public void unregisterClassLoader(ClassLoader cl) {
    sources.remove(cl);
    log.debug("Unregistered class loader {}", cl);
  }

  ClassResourceSource getRegisteredSource(ClassLoader cl) {
    return cl == null ? null : sources.get(cl);
  }

  public boolean isCheckingPluginDependencies(ClassLoader cl) {
    return checking.contains(cl);
  }

  /** Runs the processors for the class name, then those of the defining loader. */
  byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    List<ClassBytecodeProcessor> named = byName.get(className);
    List<ClassBytecodeProcessor> own = cl == null ? null : byLoader.get(cl);
    if (named == null && own == null) {
      return bytecode;
    }
    List<ClassBytecodeProcessor> all = new ArrayList<ClassBytecodeProcessor>();
    if (named != null) {
      all.addAll(named);
    }
    if (own != null) {
      all.addAll(own);
    }
    for (ClassBytecodeProcessor processor : all) {
      try {
        byte[] result = processor.process(cl, className, bytecode);
        if (result != null) {
          bytecode = result;
        }
        log.debug("{} processed by {}", className, processor.getClass().getName());
      } catch (Throwable t) {
        log.error("Processor " + processor.getClass().getName() + " failed on " + className, t);
      }
    }
    return bytecode;
  }

  ClassResourceSource getSource(final ClassLoader cl) {
    ClassResourceSource source = sources.get(cl);
    if (source != null) {
      return source;
    }
    return new ClassResourceSource() {
      public Resource getClassResource(String className) {
        return ResourceUtil.asResource(cl.getResource(className.replace('.', '/') + ".class"));
      }

      public Resource getLocalResource(String name) {
        return ResourceUtil.asResource(cl.getResource(name));
      }

      public Resource[] getLocalResources(String name) {
        try {
          return ResourceUtil.asResources(cl.getResources(name));
        } catch (Exception e) {
          return null;
        }
      }
    };
  }

  /** The class folders named by the rebel.xml files that the loader serves, or null. */
  public URL[] getRebelURLs(ClassLoader cl) {
    Resource[] xmls = getSource(cl).getLocalResources("rebel.xml");
    List<URL> urls = new ArrayList<URL>();
    for (int i = 0; xmls != null && i < xmls.length; i++) {
      try {
        NodeList dirs = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xmls[i].getBytes())).getElementsByTagName("dir");
        for (int j = 0; j < dirs.getLength(); j++) {
          String name = dirs.item(j).getAttributes().getNamedItem("name").getNodeValue();
          urls.add(new File(name).toURI().toURL());
        }
      } catch (Exception e) {
        log.error("Cannot read " + xmls[i], e);
      }
    }
    return urls.isEmpty() ? null : urls.toArray(new URL[0]);
  }

  /**
   * Defines the class in the loader from its rebel.xml folders, or, for a class that an
   * include-managed filter claims, from the loader's registered source; null where neither has it.
   */
  public Class<?> findReloadableClass(ClassLoader cl, String className) {
    try {
      Resource resource = null;
      ClassResourceSource source = sources.get(cl);
      if (source != null && ConfigurationFactory.getInstance().isIncludeManaged(cl, className)) {
        resource = source.getClassResource(className);
      }
      URL[] dirs = getRebelURLs(cl);
      for (int i = 0; resource == null && dirs != null && i < dirs.length; i++) {
        File file = new File(new File(dirs[i].toURI()), className.replace('.', '/') + ".class");
        if (file.isFile()) {
          resource = ResourceUtil.asResource(file.toURI().toURL());
        }
      }
      if (resource == null) {
        return null;
      }
      Class<?> klass = findLoaded(cl, className);
      if (klass != null) {
        return klass;
      }
      klass = define(cl, className, resource.getBytes());
      ReloaderFactory.getInstance().setOrigin(klass, resource);
      return klass;
    } catch (Exception e) {
      log.error("Cannot define " + className, e);
      return null;
    }
  }

  /** The class of that name that the loader has defined, or null. */
  static Class<?> findLoaded(ClassLoader cl, String className) throws Exception {
    if (findLoaded == null) {
      Method method = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
      method.setAccessible(true);
      findLoaded = method;
    }
    return (Class<?>) findLoaded.invoke(cl, className);
  }

  static Class<?> define(ClassLoader cl, String className, byte[] bytes) throws Exception {
    Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
    define.setAccessible(true);
    return (Class<?>) define.invoke(cl, className, bytes, 0, bytes.length);
  }
}
