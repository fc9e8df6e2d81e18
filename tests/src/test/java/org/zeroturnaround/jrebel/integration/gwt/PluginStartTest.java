/*
 * Tests when the GWT plug-in starts: it processes the GWT classes it targets, it runs with gwt-dev
 * alone in a separate JVM, and it stays off for a loader that cannot see GWT. The shared check
 * assertProcessedCleanly loads classes while Host.log captures debug output. It then searches that
 * text for one "processed by" line per class and for any ERROR. The no-GWT case copies a plain
 * class file into a temporary folder. It defines the class from there with a loader whose parent
 * is the platform loader.
 */
package org.zeroturnaround.jrebel.integration.gwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

public class PluginStartTest {

  /**
   * Every name must be on the test classpath, because loading with Class.forName throws for a
   * missing class; nested classes are given with $ as their binary names.
   */
  static final String[] NAMED_CLASSES = {
      "com.google.gwt.dev.shell.CompilingClassLoader",
      "com.google.gwt.dev.shell.jetty.JettyLauncher$WebAppContextWithReload$WebAppClassLoaderExtension",
      "com.google.gwt.dev.javac.CompiledClass",
      "com.google.gwt.dev.javac.CompilationState",
      "com.google.gwt.dev.javac.CompilationUnitBuilder$ResourceCompilationUnitBuilder",
      "com.google.gwt.dev.resource.impl.ResourceOracleImpl",
      "com.google.gwt.dev.javac.SourceFileCompilationUnit",
      "com.google.gwt.dev.javac.CompilationUnitTypeOracleUpdater",
      "com.google.gwt.dev.javac.typemodel.TypeOracleUpdater",
      "com.google.gwt.user.server.rpc.impl.SerializabilityUtil",
      "com.google.gwt.user.server.rpc.RemoteServiceServlet",
      "com.google.gwt.dev.shell.GWTBridgeImpl",
      "com.google.gwt.dev.shell.StandardRebindOracle",
      "com.google.gwt.dev.javac.StandardGeneratorContext",
      "com.google.gwt.i18n.rebind.ResourceFactory",
      "com.google.gwt.i18n.rebind.AbstractResource$ResourceList",
      "com.google.gwt.dev.javac.typemodel.TypeOracle",
      "com.google.gwt.dev.javac.typemodel.JRealClassType",
      "com.google.gwt.event.shared.HandlerManager",
      "com.google.gwt.dev.javac.typemodel.JPackage",
      "com.google.gwt.uibinder.rebind.UiBinderGenerator",
      "com.google.gwt.resources.rg.CssResourceGenerator",
      "com.google.gwt.dev.cfg.ResourceLoaders$ClassLoaderAdapter",
      "com.google.web.bindery.requestfactory.vm.impl.Deobfuscator$Builder",
      "com.google.web.bindery.requestfactory.server.ResolverServiceLayer",
      "com.google.web.bindery.requestfactory.server.ServiceLayerCache",
      "com.google.web.bindery.autobean.vm.impl.ProxyAutoBean",
      "com.google.web.bindery.autobean.vm.impl.FactoryHandler",
      "com.google.gwt.dev.javac.JdtCompiler$JreIndex",
      "com.google.gwt.dev.DevMode" };

  /** Loads, links and initializes each class through the agent; checks that each was processed. */
  static void assertProcessedCleanly(String... names) throws Exception {
    String log = Host.log("debug", () -> {
      for (String name : names) {
        // Passing true runs static initializers as well, so failures there show up inside the
        // captured log run; a class that cannot be found throws and ends the test before the log
        // checks.
        Class.forName(name, true, ClassLoader.getSystemClassLoader());
      }
      return null;
    });
    for (String name : names) {
      // The search uses the exact binary name followed by " processed by ", so for example
      // "...JdtCompiler$JreIndex processed by " must appear.
      assertTrue(name + " not processed", log.contains(name + " processed by "));
    }
    // The whole log is the failure message, so the report shows the error line in context.
    assertFalse(log, log.contains("ERROR"));
  }

  @Test
  public void pluginStartsOnGwtAndProcessesEveryClassItNames() throws Exception {
    // Expects the statistics to identify this classpath's GWT as 2.7.x before checking the full
    // list.
    assertEquals("2.7.x", StatisticsCollectorFactory.getInstance().getFrameworkItem("gwt"));
    assertProcessedCleanly(NAMED_CLASSES);
  }

  @Test
  public void pluginStartsWithGwtDevAlone() throws Exception {
    // Finds the jar or folder that defined Compiler from its code source, going through a URI so
    // escaped characters such as %20 become a plain file path.
    String gwtDev = new File(Class.forName("com.google.gwt.dev.Compiler").getProtectionDomain().getCodeSource()
        .getLocation().toURI()).getPath();
    // Runs Compiler with only gwt-dev on its path and no module argument, so the test expects a
    // missing-argument message as proof that startup got that far.
    String out = ModuleAndJettyTest.java(gwtDev, Arrays.asList("com.google.gwt.dev.Compiler"));
    // "gwt = unidentified" shows the plug-in ran even though the GWT version could not be named
    // from gwt-dev alone.
    assertTrue(out, out.contains("statistics: gwt = unidentified") && out.contains("Missing required argument"));
    assertFalse(out, out.contains("] ERROR") || out.contains("FATAL"));
  }

  /** Copies the class file of Plain into a class folder, so a loader of that folder defines it. */
  static File plainClassIn(File dir) throws Exception {
    // For example, Plain's name org.zeroturnaround.jrebel.integration.gwt.PluginStartTest$Plain
    // gives the resource path
    // org/zeroturnaround/jrebel/integration/gwt/PluginStartTest$Plain.class.
    String path = Plain.class.getName().replace('.', '/') + ".class";
    File classFile = new File(dir, path);
    classFile.getParentFile().mkdirs();
    try (InputStream in = ClassLoader.getSystemResourceAsStream(path)) {
      // Files.copy throws if the target already exists, so the folder must be new; callers pass a
      // fresh temporary directory.
      Files.copy(in, classFile.toPath());
    }
    // Returns the folder, not the file, so it can serve as the root URL of a class loader.
    return dir;
  }

  @Test
  public void pluginStaysOffWithoutGwt() throws Exception {
    File dir = plainClassIn(Files.createTempDirectory("nogwt").toFile());
    // With the platform loader as parent, neither GWT nor the test classes are visible, so the
    // loader defines Plain from the copied file instead of delegating it.
    try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() },
        ClassLoader.getPlatformClassLoader())) {
      String log = Host.log("debug", () -> loader.loadClass(Plain.class.getName()));
      // The expected line includes the loader's toString, so it matches only the dependency check
      // made for this particular loader.
      assertTrue(log, log.contains("Plugin dependencies in " + loader + ": false"));
    }
  }

  /**
   * Empty on purpose: its only use is a class file that has no tie to GWT.
   */
  static class Plain {
  }
}
