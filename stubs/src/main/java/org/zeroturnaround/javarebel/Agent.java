/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.bytecode.ClassFile;

import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * The stand-in agent: loads the plugin jar named by -Drebel.plugins, checks the plugin's
 * dependencies for every class loader it sees first, calls preinit once, runs the registered
 * processors on each class that is defined or redefined, keeps track of the reloadable classes and
 * checks them before each servlet request.
 */
public class Agent implements ClassFileTransformer {
  private static final Logger log = LoggerFactory.getInstance();
  private static final String SERVLET_CONTEXT = "javax/servlet/ServletContext";

  static Instrumentation instrumentation;
  private static Plugin plugin;
  private static boolean preinitDone;
  private static final Set<ClassLoader> seen = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<ClassLoader, Boolean>()));
  /** Plug-in classes in another library's package (internal names), with their bytes. */
  private static final Map<String, byte[]> foreign = new HashMap<String, byte[]>();
  /** Checks the reloadable classes and tells the request listeners at the start of each servlet request. */
  private static final ClassBytecodeProcessor REQUEST_HOOK = new JavassistClassBytecodeProcessor() {
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      ctClass.getDeclaredMethod("service", cp.get(new String[] { "javax.servlet.ServletRequest", "javax.servlet.ServletResponse" }))
          .insertBefore(RequestIntegrationFactory.class.getName() + ".getInstance().beforeRequest();");
    }
  };

  public static void premain(String args, Instrumentation inst) throws Exception {
    instrumentation = inst;
    String path = System.getProperty("rebel.plugins");
    if (path != null) {
      JarFile jar = new JarFile(path);
      String name = jar.getManifest().getMainAttributes().getValue("Plugin-Class");
      readForeignClasses(jar, name.substring(0, name.lastIndexOf('.') + 1).replace('.', '/'));
      inst.appendToSystemClassLoaderSearch(jar);
      plugin = (Plugin) Class.forName(name, true, ClassLoader.getSystemClassLoader()).getDeclaredConstructor().newInstance();
      log.info("Loaded plugin {}", plugin.getId());
    }
    inst.addTransformer(new Agent(), true);
    check(ClassLoader.getSystemClassLoader());
  }

  private static void readForeignClasses(JarFile jar, String ownPackage) throws Exception {
    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
      JarEntry entry = entries.nextElement();
      String name = entry.getName();
      if (name.endsWith(".class") && !name.startsWith(ownPackage)) {
        foreign.put(name.substring(0, name.length() - 6), ResourceUtil.read(jar.getInputStream(entry)));
      }
    }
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
      if ("javax.servlet.http.HttpServlet".equals(className)) {
        result = REQUEST_HOOK.process(cl, className, result);
      }
      String text = new String(result, StandardCharsets.ISO_8859_1);
      result = addRebelServletContext(result, text);
      if (redefined == null) {
        defineForeignClasses(cl, name, text);
        ReloaderFactory.getInstance().loaded(cl, className,
            IntegrationFactory.getInstance().getRegisteredSource(cl) != null || isInRebelFolder(cl, name, pd));
      }
      return result == bytes ? null : result;
    } catch (Throwable t) {
      log.error("Transforming " + name + " failed", t);
      return null;
    }
  }

  /** Whether the class comes from a class folder that its loader's rebel.xml names. */
  private static boolean isInRebelFolder(ClassLoader cl, String name, ProtectionDomain pd) {
    if (cl == null || pd == null || pd.getCodeSource() == null || pd.getCodeSource().getLocation() == null
        || !pd.getCodeSource().getLocation().getPath().endsWith("/")) {
      return false;
    }
    URL[] dirs = IntegrationFactory.getInstance().getRebelURLs(cl);
    for (int i = 0; dirs != null && i < dirs.length; i++) {
      try {
        if (new File(new File(dirs[i].toURI()), name + ".class").isFile()) {
          return true;
        }
      } catch (Exception e) {
        log.error("Cannot read " + dirs[i], e);
      }
    }
    return false;
  }

  /**
   * Defines each plug-in class in another library's package that the class names in the loader
   * that loads that package (the one that loads its superclass), where that is not the system
   * loader, which finds it in the plug-in jar itself.
   */
  private static void defineForeignClasses(ClassLoader cl, String name, String text) {
    if (cl == null || cl == ClassLoader.getSystemClassLoader()) {
      return;
    }
    for (Map.Entry<String, byte[]> entry : foreign.entrySet()) {
      if (entry.getKey().equals(name) || !text.contains(entry.getKey())) {
        continue;
      }
      String className = entry.getKey().replace('/', '.');
      try {
        byte[] bytes = entry.getValue();
        String superName = new ClassFile(new DataInputStream(new ByteArrayInputStream(bytes))).getSuperclass();
        ClassLoader owner = Class.forName(superName, false, cl).getClassLoader();
        if (owner != null && owner != ClassLoader.getSystemClassLoader() && Integration.findLoaded(owner, className) == null) {
          Integration.define(owner, className, bytes);
          log.debug("Defined {} in {}", className, owner);
        }
      } catch (Throwable t) {
        log.error("Cannot define " + className + " for " + name, t);
      }
    }
  }

  /** A class that implements ServletContext also implements RebelServletContext. */
  private static byte[] addRebelServletContext(byte[] bytes, String text) throws Exception {
    if (!text.contains(SERVLET_CONTEXT)) {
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
