/*
 * Checks that resources read by GWT generators in hosted mode are watched: a UiBinder template, a
 * CSS file and a message properties file are read while generating, recorded in the reloader's
 * map, and a later change to them regenerates code once an event is fired.
 */
package org.zeroturnaround.jrebel.integration.gwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.zeroturnaround.jrebel.integration.gwt.HostedModeTest.EVENT;
import static org.zeroturnaround.jrebel.integration.gwt.HostedModeTest.moduleSpace;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import com.google.gwt.dev.javac.CompilationUnit;
import com.google.gwt.dev.shell.CompilingClassLoader;

import org.junit.Test;
import org.zeroturnaround.javarebel.ConfigurationFactory;

/** Hosted mode: resources that generators read are watched (a module space of its own). */
public class GeneratorResourcesTest {

  /**
   * App makes a UiBinder, a ClientBundle with a CSS resource and a Messages instance through
   * GWT.create, and fire() dispatches an event through a HandlerManager.
   */
  static final String RESOURCES = "package com.example.client; import com.google.gwt.core.shared.GWT;"
      + " public class App {"
      + " interface Binder extends com.google.gwt.uibinder.client.UiBinder<com.google.gwt.dom.client.DivElement, App> {}"
      + " interface Res extends com.google.gwt.resources.client.ClientBundle {"
      + " @Source(\"a.css\") com.google.gwt.resources.client.CssResource css(); }"
      + " public static Object binder() { return GWT.create(Binder.class); }"
      + " public static Object bundle() { return GWT.create(Res.class); }"
      + " public static String hi() { return ((Msgs) GWT.create(Msgs.class)).hi(); }"
      + " public static void fire() { new com.google.gwt.event.shared.HandlerManager(null).fireEvent(new Ping()); } }";

  /**
   * Waiting one check interval first keeps the write from falling into the interval of the last
   * check; the time 5 seconds ahead makes it newer than anything read before.
   */
  static void change(File file, String text) throws Exception {
    Thread.sleep(ConfigurationFactory.getInstance().getCheckInterval());
    Files.write(file.toPath(), text.getBytes("UTF-8"));
    file.setLastModified(System.currentTimeMillis() + 5000);
  }

  @Test
  public void generatorResourcesAreWatched() throws Exception {
    // The user.agent property is fixed to one value; the remaining arguments are path and text
    // pairs written under the client folder.
    DevModeFixture client = new DevModeFixture(false, "<inherits name='com.google.gwt.user.User'/>"
        + "<set-property name='user.agent' value='safari'/>",
        "com/example/client/App.java", RESOURCES, "com/example/client/Ping.java", EVENT,
        "com/example/client/App.ui.xml", "<ui:UiBinder xmlns:ui='urn:ui:com.google.gwt.uibinder'><div>hi</div></ui:UiBinder>",
        "com/example/client/a.css", "div { color: red; }",
        "com/example/client/Msgs.java", "package com.example.client; public interface Msgs extends"
            + " com.google.gwt.i18n.client.Messages { @DefaultMessage(\"Hi\") String hi(); }",
        "com/example/client/Msgs.properties", "hi=Hello");
    CompilingClassLoader loader = moduleSpace(client);
    Class<?> app = loader.loadClass("com.example.client.App");
    // Each call runs a generator, which reads App.ui.xml, a.css and Msgs.properties respectively.
    app.getMethod("binder").invoke(null);
    app.getMethod("bundle").invoke(null);
    assertEquals("Hello", app.getMethod("hi").invoke(null));
    // monitoredResources is a static map in GwtResourceReloader, read by reflection; its keys name
    // the watched resources.
    Field monitored = GwtResourceReloader.class.getDeclaredField("monitoredResources");
    monitored.setAccessible(true);
    String watched = ((Map<?, ?>) monitored.get(null)).keySet().toString();
    assertTrue(watched, watched.contains("App.ui.xml") && watched.contains("a.css"));

    // The old unit is kept so its time can be compared with the regenerated one.
    CompilationUnit binder = client.unit("com.example.client.App_BinderImpl");
    change(new File(client.root, "com/example/client/App.ui.xml"),
        "<ui:UiBinder xmlns:ui='urn:ui:com.google.gwt.uibinder'><div>bye</div></ui:UiBinder>");
    // Firing an event is what prompts the check; the info log is captured to see the reload.
    String log = Host.log("info", () -> app.getMethod("fire").invoke(null));
    assertTrue(client.unit("com.example.client.App_BinderImpl").getLastModified() > binder.getLastModified());
    assertTrue(log, log.contains("Reloaded class com.example.client.App_BinderImpl"));

    change(new File(client.root, "com/example/client/Msgs.properties"), "hi=Bonjour");
    // The compiled Msgs in the rebel folder is also dated ahead before the event fires.
    new File(client.classes, "com/example/client/Msgs.class").setLastModified(System.currentTimeMillis() + 5000);
    app.getMethod("fire").invoke(null);
    // The messages class now answers with the changed properties text.
    assertEquals("Bonjour", app.getMethod("hi").invoke(null));
  }
}
