/*
 * Runs GWT hosted mode against a stood-in browser: the compiling class loader registers with the
 * host, serves compiled client bytes as class resources and unregisters on clear, and a module
 * space built over a rebel.xml folder regenerates rebound types and reloads changed classes when
 * an event fires after a change. CountingGenerator.writes is static, so its counts here assume no
 * earlier generation in the same JVM.
 */
package org.zeroturnaround.jrebel.integration.gwt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;


import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.dev.cfg.ModuleDef;
import com.google.gwt.dev.javac.CompiledClass;
import com.google.gwt.dev.javac.JsniMethod;
import com.google.gwt.dev.shell.CompilingClassLoader;
import com.google.gwt.dev.shell.DispatchIdOracle;
import com.google.gwt.dev.shell.JsValue;
import com.google.gwt.dev.shell.JsValueOOPHM;
import com.google.gwt.dev.shell.ModuleSpace;
import com.google.gwt.dev.shell.ModuleSpaceHost;
import com.google.gwt.dev.shell.ShellJavaScriptHost;
import com.google.gwt.dev.shell.ShellModuleSpaceHost;
import com.google.gwt.dev.RebindCache;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassIdentityFilter;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Resource;

/** Hosted mode: the compiling class loader, with only the browser side (the JavaScript host) stood in. */
public class HostedModeTest {

  @Test
  public void compilingClassLoaderServesTheHost() throws Exception {
    DevModeFixture client = new DevModeFixture();
    // Besides compiling the client classes, this writes the rebel.xml that names their folder.
    client.compileIntoRebelFolder();
    List<Object> injected = new ArrayList<Object>();
    // The proxy records the second argument of each createNativeMethods call and returns null for
    // every call.
    ShellJavaScriptHost browser = (ShellJavaScriptHost) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { ShellJavaScriptHost.class }, (proxy, method, args) -> {
          if (method.getName().equals("createNativeMethods")) {
            injected.add(args[1]);
          }
          return null;
        });
    // One-element arrays carry results out of the lambdas, which may only capture effectively
    // final locals.
    CompilingClassLoader[] made = new CompilingClassLoader[1];
    // Debug logging is captured around the constructor, which logs the registration.
    String log = Host.log("debug", () -> made[0] = new CompilingClassLoader(client.logger, client.state, browser));
    CompilingClassLoader loader = made[0];
    assertTrue(log, log.contains("Registered class loader " + loader));

    // The cast goes through Object because CompilingClassLoader does not declare
    // ClassResourceSource; it succeeds only if the loaded class implements it.
    ClassResourceSource source = (ClassResourceSource) (Object) loader;
    // String is no client unit, so it is not served as GwtBytecodeResource.
    assertFalse(source.getClassResource("java.lang.String") instanceof GwtBytecodeResource);
    Resource compiled = source.getClassResource(DevModeFixture.TYPE);
    CompiledClass compiledClass = client.state.getClassFileMap().get("com/example/client/Hello");
    // The resource gives the bytes and the unit time that the compilation state holds for Hello.
    assertArrayEquals(compiledClass.getBytes(), compiled.getBytes());
    assertEquals(compiledClass.getUnit().getLastModified(), compiled.lastModified());
    try (InputStream in = ((GwtBytecodeResource) compiled).toURL().openStream()) {
      assertArrayEquals(compiled.getBytes(), in.readAllBytes());
    }
    // The loader matches Hello neither for itself nor for the test's own class loader.
    assertFalse(((ClassIdentityFilter) (Object) loader).matches(loader, DevModeFixture.TYPE));
    assertFalse(((ClassIdentityFilter) (Object) loader).matches(getClass().getClassLoader(), DevModeFixture.TYPE));

    Class<?>[] hello = new Class<?>[1];
    // Loading is logged as processed by the compiling class loader.
    log = Host.log("debug", () -> hello[0] = loader.loadClass(DevModeFixture.TYPE));
    assertTrue(log, log.contains(DevModeFixture.TYPE + " processed by " + CompilingClassLoader.class.getName()));
    assertSame(loader, hello[0].getClassLoader());
    // A second load returns the already defined class, and native methods were created only once.
    assertSame(hello[0], loader.loadClass(DevModeFixture.TYPE));
    assertEquals(1, injected.size());

    // clear is not public, so it is called by reflection; it logs the unregistration.
    Method clear = CompilingClassLoader.class.getDeclaredMethod("clear");
    clear.setAccessible(true);
    log = Host.log("debug", () -> clear.invoke(loader));
    assertTrue(log, log.contains("Unregistered class loader " + loader));
    assertNotNull(hello[0]);
  }

  /** The browser side of a module space, stood in: no JavaScript runs. */
  static class BrowserStandIn extends ModuleSpace {
    /**
     * The super call names the same module as the fixture's App.gwt.xml.
     */
    BrowserStandIn(TreeLogger logger, ModuleSpaceHost host) {
      super(logger, host, "com.example.App");
    }

    /**
     * No JavaScript side exists, so native methods and the static dispatcher are not created.
     */
    @Override
    public void createNativeMethods(TreeLogger logger, List<JsniMethod> jsniMethods, DispatchIdOracle oracle) {
    }

    @Override
    protected void createStaticDispatcher(TreeLogger logger) {
    }

    /**
     * Calls into JavaScript get an empty value instead of running anything.
     */
    @Override
    protected JsValue doInvoke(String name, Object jthis, Class<?>[] types, Object[] args) {
      return new JsValueOOPHM();
    }

    @Override
    protected Object getStaticDispatcher() {
      return new Object();
    }
  }

  /**
   * A GwtEvent with its own Type and a dispatch that does nothing, fired only to prompt the host's
   * checks.
   */
  static final String EVENT = "package com.example.client; import com.google.gwt.event.shared.*;"
      + " public class Ping extends GwtEvent<EventHandler> {"
      + " static final Type<EventHandler> TYPE = new Type<EventHandler>();"
      + " public Type<EventHandler> getAssociatedType() { return TYPE; }"
      + " protected void dispatch(EventHandler handler) {} }";

  /**
   * make() triggers the generator through GWT.create, greet() creates Hello with new, and fire()
   * dispatches a Ping.
   */
  static final String APP = "package com.example.client; public class App {"
      + " public static Object make() { return com.google.gwt.core.shared.GWT.create(Greeter.class); }"
      + " public static String greet() { return new Hello().greet(); }"
      + " public static void fire() { new com.google.gwt.event.shared.HandlerManager(null).fireEvent(new Ping()); } }";

  /** A module space whose client classes also lie compiled in a rebel.xml folder. */
  static CompilingClassLoader moduleSpace(DevModeFixture client) throws Exception {
    // The artifact acceptor ignores what it gets, and generated sources go to a new temporary
    // folder.
    client.compileIntoRebelFolder();
    ShellModuleSpaceHost host = new ShellModuleSpaceHost(client.logger, client.state, (ModuleDef) client.module,
        Files.createTempDirectory("gen").toFile(), (logger, artifacts) -> { }, new RebindCache());
    // onLoad readies the host, so getClassLoader is read only afterwards.
    new BrowserStandIn(client.logger, host).onLoad(client.logger);
    return host.getClassLoader();
  }

  @Test
  public void rebindsAfterAChange() throws Exception {
    // The module binds CountingGenerator to every type assignable to Greeter.
    DevModeFixture client = new DevModeFixture(false, "<inherits name='com.google.gwt.event.EventBase'/>"
        + "<generate-with class='" + CountingGenerator.class.getName() + "'>"
        + "<when-type-assignable class='com.example.client.Greeter'/></generate-with>",
        "com/example/client/Greeter.java", "package com.example.client; public interface Greeter {}",
        "com/example/client/Ping.java", EVENT, "com/example/client/App.java", APP);
    Class<?> app = moduleSpace(client).loadClass("com.example.client.App");
    app.getMethod("make").invoke(null);
    // The first GWT.create generates once; firing with nothing changed does not generate again.
    assertEquals(1, CountingGenerator.writes);
    app.getMethod("fire").invoke(null);
    assertEquals(1, CountingGenerator.writes);

    Thread.sleep(ConfigurationFactory.getInstance().getCheckInterval());
    File greeter = new File(client.classes, "com/example/client/Greeter.class");
    // Dating Greeter.class ahead after a check interval makes the next event regenerate, so writes
    // reaches 2.
    greeter.setLastModified(System.currentTimeMillis() + 5000);
    app.getMethod("fire").invoke(null);
    assertEquals(2, CountingGenerator.writes);
    // No check interval passes before this event, and the test expects no further generation.
    greeter.setLastModified(System.currentTimeMillis() + 10000);
    app.getMethod("fire").invoke(null);
    assertEquals(2, CountingGenerator.writes);

    // a class made with new: its changed body runs after the next event
    assertEquals("hello", app.getMethod("greet").invoke(null));
    Thread.sleep(ConfigurationFactory.getInstance().getCheckInterval());
    // Hello's body is changed and compiled into the rebel folder, so the next event reloads it for
    // instances made with new.
    Files.write(client.source.toPath(), Files.readString(client.source.toPath()).replace("\"hello\"", "\"hi\"").getBytes("UTF-8"));
    client.compileIntoRebelFolder();
    app.getMethod("fire").invoke(null);
    assertEquals("hi", app.getMethod("greet").invoke(null));
  }
}
