/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.jar.JarFile;

import javassist.bytecode.ClassFile;

/**
 * The stand-in agent: loads the plugin jar named by -Drebel.plugins, checks the plugin's
 * dependencies for every class loader it sees first, calls preinit once, and runs the registered
 * processors on each class that is defined or redefined.
 */
public class Agent implements ClassFileTransformer {
  private static final Logger log = LoggerFactory.getInstance();
  private static final String SERVLET_CONTEXT = "javax/servlet/ServletContext";

  static Instrumentation instrumentation;
  private static Plugin plugin;
  private static boolean preinitDone;
  private static final Set<ClassLoader> seen = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<ClassLoader, Boolean>()));

  public static void premain(String args, Instrumentation inst) throws Exception {
    instrumentation = inst;
    String path = System.getProperty("rebel.plugins");
    if (path != null) {
      JarFile jar = new JarFile(path);
      String name = jar.getManifest().getMainAttributes().getValue("Plugin-Class");
      inst.appendToSystemClassLoaderSearch(jar);
      plugin = (Plugin) Class.forName(name, true, ClassLoader.getSystemClassLoader()).getDeclaredConstructor().newInstance();
      log.info("Loaded plugin {}", plugin.getId());
    }
    inst.addTransformer(new Agent(), true);
    check(ClassLoader.getSystemClassLoader());
  }

  private static void check(ClassLoader cl) {
    if (plugin == null || cl == null || seen.contains(cl)) {
      return;
    }
    synchronized (Agent.class) {
      if (!seen.add(cl)) {
        return;
      }
      checkDependencies(cl);
    }
  }

  private static void checkDependencies(ClassLoader cl) {
    Integration integration = IntegrationFactory.getInstance();
    boolean active = false;
    integration.checking.add(cl);
    try {
      active = plugin.checkDependencies(cl, integration.getSource(cl));
    } catch (Throwable t) {
      log.error("Dependency check failed", t);
    } finally {
      integration.checking.remove(cl);
    }
    log.debug("Plugin dependencies in {}: {}", cl, active);
    if (active && !preinitDone) {
      preinitDone = true;
      try {
        plugin.preinit();
      } catch (Throwable t) {
        log.error("Plugin preinit failed", t);
      }
    }
  }

  public byte[] transform(ClassLoader cl, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
    if (name == null) {
      return null;
    }
    try {
      check(cl);
      String className = name.replace('/', '.');
      byte[] result = IntegrationFactory.getInstance().process(cl, className, bytes);
      result = addRebelServletContext(result);
      if (redefined == null) {
        ReloaderFactory.getInstance().loaded(cl, className);
      }
      return result == bytes ? null : result;
    } catch (Throwable t) {
      log.error("Transforming " + name + " failed", t);
      return null;
    }
  }

  /** A class that implements ServletContext also implements RebelServletContext. */
  private static byte[] addRebelServletContext(byte[] bytes) throws Exception {
    if (!new String(bytes, StandardCharsets.ISO_8859_1).contains(SERVLET_CONTEXT)) {
      return bytes;
    }
    ClassFile cf = new ClassFile(new DataInputStream(new ByteArrayInputStream(bytes)));
    if (!Arrays.asList(cf.getInterfaces()).contains(SERVLET_CONTEXT.replace('/', '.'))) {
      return bytes;
    }
    cf.addInterface(RebelServletContext.class.getName());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    cf.write(new DataOutputStream(out));
    return out.toByteArray();
  }
}
