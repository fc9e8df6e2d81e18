/*
 * Covers module class paths with rebel.xml folders, the embedded Jetty web-app loader, and the
 * statistics that DevMode reports, the last run in separate JVMs.
 */
package org.zeroturnaround.jrebel.integration.gwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.gwt.dev.cfg.ResourceLoaders;
import com.google.gwt.dev.util.log.PrintWriterTreeLogger;

import org.eclipse.jetty.webapp.WebAppClassLoader;
import org.junit.Test;

/** Module class path, the embedded Jetty web-app loader and dev-mode statistics (GWT 2.7.0). */
public class ModuleAndJettyTest {

  @Test
  public void moduleSourcesInARebelFolderLoad() throws Exception {
    // The client sources lie only in the rebel.xml folder, yet the module compiles and that folder
    // comes first on the GWT class path.
    DevModeFixture client = new DevModeFixture(true);
    assertNotNull(client.unit(DevModeFixture.TYPE));
    List<URL> classPath = ResourceLoaders.forClassLoader(Thread.currentThread()).getClassPath();
    assertEquals(client.classes.toURI().toURL(), classPath.get(0));

    URL plain = Files.createTempDirectory("plain").toUri().toURL();
    // With no parent and no rebel.xml beside it, the class path is just the one URL.
    Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { plain }, null));
    assertEquals(Arrays.asList(plain), ResourceLoaders.forClassLoader(Thread.currentThread()).getClassPath());
  }

  @Test
  public void jettyWebAppLoaderStaysCleanDuringTheDependencyCheck() throws Exception {
    // The system class loader is set as context before the web app is built.
    Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
    Class<?> context = Class.forName("com.google.gwt.dev.shell.jetty.JettyLauncher$WebAppContextWithReload");
    // The web-app context and its class loader extension are nested classes constructed by
    // reflection.
    Constructor<?> newContext = context.getDeclaredConstructor(
        com.google.gwt.core.ext.TreeLogger.class, String.class, String.class);
    newContext.setAccessible(true);
    File war = Files.createTempDirectory("war").toFile();
    Object webApp = newContext.newInstance(new PrintWriterTreeLogger(), war.getPath(), "/");
    Constructor<?> newLoader = Class.forName(context.getName() + "$WebAppClassLoaderExtension")
        .getDeclaredConstructor(context);
    newLoader.setAccessible(true);
    WebAppClassLoader loader = (WebAppClassLoader) newLoader.newInstance(webApp);

    File classes = PluginStartTest.plainClassIn(new File(war, "WEB-INF/classes"));
    // The folder holding the plain class is the loader's only URL, as the next assertion checks.
    loader.addClassPath(classes.getPath());
    String log = Host.log("debug", () -> loader.loadClass(PluginStartTest.Plain.class.getName()));
    // Loading an ordinary class reports no plug-in dependencies and adds no URL.
    assertTrue(log, log.contains("Plugin dependencies in " + loader + ": false"));
    assertEquals(1, loader.getURLs().length);

    // Looking up a GWT dev-mode class through the loader leaves it with a second URL.
    assertNotNull(loader.getResource("com/google/gwt/dev/shell/CompilingClassLoader.class"));
    assertEquals(2, loader.getURLs().length);
  }

  static String devMode(String... args) throws Exception {
    List<String> command = new ArrayList<String>(Arrays.asList("com.google.gwt.dev.DevMode"));
    command.addAll(Arrays.asList(args));
    // The module name does not exist; only the statistics line of the output is checked.
    command.addAll(Arrays.asList("-war", Files.createTempDirectory("war").toString(), "no.such.Module"));
    return java(System.getProperty("java.class.path"), command);
  }

  /** Runs a JVM started as this one is (the agent and the plug-in named to it); its output. */
  static String java(String classPath, List<String> mainAndArgs) throws Exception {
    List<String> command = new ArrayList<String>();
    command.add(System.getProperty("java.home") + "/bin/java");
    // The child gets this JVM's input arguments, so the same JVM options apply.
    command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
    command.add("-cp");
    command.add(classPath);
    command.addAll(mainAndArgs);
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // Closing standard input keeps the child from waiting for input.
    process.getOutputStream().close();
    // After 120 seconds the child is killed; whatever it printed is still returned.
    if (!process.waitFor(120, TimeUnit.SECONDS)) {
      process.destroyForcibly();
    }
    return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  public void devModeReportsClassicDevModeOnly() throws Exception {
    // Classic dev mode is reported with a -dev suffix; the default, super dev mode, reports the
    // version without it.
    String classic = devMode("-nosuperDevMode");
    assertTrue(classic, classic.contains("statistics: gwt = 2.7.x-dev"));
    String superDevMode = devMode();
    assertTrue(superDevMode, superDevMode.contains("statistics: gwt = 2.7.x"));
    assertFalse(superDevMode, superDevMode.contains("-dev"));
  }
}
