package org.zeroturnaround.jrebel.integration.gwt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import com.google.gwt.dev.javac.CompiledClass;
import com.google.gwt.dev.shell.CompilingClassLoader;
import com.google.gwt.dev.shell.ShellJavaScriptHost;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassIdentityFilter;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.Resource;

/** Hosted mode: the compiling class loader, with only the browser side (the JavaScript host) stood in. */
public class HostedModeTest {

  @Test
  public void compilingClassLoaderServesTheHost() throws Exception {
    DevModeFixture client = new DevModeFixture();
    File classes = new File(client.root.getPath() + "-classes");
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", classes.getPath(),
        client.source.getPath()));
    client.write("rebel.xml", "<application><classpath><dir name='" + classes + "'/></classpath></application>");
    List<Object> injected = new ArrayList<Object>();
    ShellJavaScriptHost browser = (ShellJavaScriptHost) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { ShellJavaScriptHost.class }, (proxy, method, args) -> {
          if (method.getName().equals("createNativeMethods")) {
            injected.add(args[1]);
          }
          return null;
        });
    CompilingClassLoader[] made = new CompilingClassLoader[1];
    String log = Host.log("debug", () -> made[0] = new CompilingClassLoader(client.logger, client.state, browser));
    CompilingClassLoader loader = made[0];
    assertTrue(log, log.contains("Registered class loader " + loader));

    ClassResourceSource source = (ClassResourceSource) (Object) loader;
    assertFalse(source.getClassResource("java.lang.String") instanceof GwtBytecodeResource);
    Resource compiled = source.getClassResource(DevModeFixture.TYPE);
    CompiledClass compiledClass = client.state.getClassFileMap().get("com/example/client/Hello");
    assertArrayEquals(compiledClass.getBytes(), compiled.getBytes());
    assertEquals(compiledClass.getUnit().getLastModified(), compiled.lastModified());
    try (InputStream in = ((GwtBytecodeResource) compiled).toURL().openStream()) {
      assertArrayEquals(compiled.getBytes(), in.readAllBytes());
    }
    assertFalse(((ClassIdentityFilter) (Object) loader).matches(loader, DevModeFixture.TYPE));
    assertFalse(((ClassIdentityFilter) (Object) loader).matches(getClass().getClassLoader(), DevModeFixture.TYPE));

    Class<?>[] hello = new Class<?>[1];
    log = Host.log("debug", () -> hello[0] = loader.loadClass(DevModeFixture.TYPE));
    assertTrue(log, log.contains(DevModeFixture.TYPE + " processed by " + CompilingClassLoader.class.getName()));
    assertSame(loader, hello[0].getClassLoader());
    assertSame(hello[0], loader.loadClass(DevModeFixture.TYPE));
    assertEquals(1, injected.size());
    new File(classes, "com/example/client/Hello.class").setLastModified(System.currentTimeMillis() + 5000);
    assertTrue(ReloaderFactory.getInstance().checkAndReload(hello[0]));

    Method clear = CompilingClassLoader.class.getDeclaredMethod("clear");
    clear.setAccessible(true);
    log = Host.log("debug", () -> clear.invoke(loader));
    assertTrue(log, log.contains("Unregistered class loader " + loader));
    assertNotNull(hello[0]);
  }
}
