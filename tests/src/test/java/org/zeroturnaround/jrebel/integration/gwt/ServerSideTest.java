/*
 * Tests that server-side GWT features follow class reloads and host settings. RPC serialization
 * signatures must change once a class is recompiled with a transient field. RPC policy files are
 * found first under the rebel.web_root folder and then in the servlet context. AutoBean factories
 * must pick up a changed property name and category. A RequestFactory web app with its own GWT jar
 * in WEB-INF/lib must pick up a changed service. Applications are compiled, loaded and served by
 * Sources.
 */
package org.zeroturnaround.jrebel.integration.gwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.impl.SerializabilityUtil;

import com.google.web.bindery.autobean.shared.AutoBean;
import com.google.web.bindery.autobean.shared.AutoBeanCodex;
import com.google.web.bindery.autobean.vm.AutoBeanFactorySource;
import com.google.web.bindery.requestfactory.server.RequestFactoryServlet;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

public class ServerSideTest {

  @Test
  public void rpcSignaturesFollowAReload() throws Exception {
    Sources app = new Sources();
    app.compile("rpc.Bean", "package rpc; public class Bean implements com.google.gwt.user.client.rpc.IsSerializable {"
        + " int a; String b; }");
    Class<?> bean = app.load("rpc.Bean");
    // A zero-length array yields the class Bean[], whose signature depends on Bean and is checked
    // as well.
    Class<?> beans = Array.newInstance(bean, 0).getClass();
    SerializationPolicy policy = RPC.getDefaultSerializationPolicy();
    String signature = SerializabilityUtil.getSerializationSignature(bean, policy);
    String arraySignature = SerializabilityUtil.getSerializationSignature(beans, policy);
    // A repeated call gives the same value, so the later differences come from the recompile and
    // not from instability.
    assertEquals(signature, SerializabilityUtil.getSerializationSignature(bean, policy));

    // GwtTransient drops b from serialization, so the set of serialized fields, and with it the
    // signature, changes.
    app.compile("rpc.Bean", "package rpc; public class Bean implements com.google.gwt.user.client.rpc.IsSerializable {"
        + " int a; @com.google.gwt.user.client.rpc.GwtTransient String b; }");
    assertNotEquals(arraySignature, SerializabilityUtil.getSerializationSignature(beans, policy));
    assertNotEquals(signature, SerializabilityUtil.getSerializationSignature(bean, policy));
  }

  public static class PolicyServlet extends RemoteServiceServlet {
    /**
     * When set, log throws, which shows that a failing log during the lookup of a missing policy
     * still ends in null and not in an exception.
     */
    boolean logThrows;

    SerializationPolicy policy(String strongName) {
      // Each request method returns "", so an empty context path is seen; only methods that return
      // String or Object can be answered this way.
      HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> "");
      // With module base "/app/" and an empty context path, the policy is looked up as
      // app/<strongName>.gwt.rpc, which is the layout policyFolder writes.
      return doGetSerializationPolicy(request, "http://localhost/app/", strongName);
    }

    @Override
    public void log(String msg) {
      if (logThrows) {
        throw new NullPointerException(msg);
      }
      super.log(msg);
    }
  }

  static PolicyServlet servlet(File contextBase) throws Exception {
    // An unstarted ContextHandler is enough for a ServletContext whose resources come from the
    // given folder.
    ContextHandler handler = new ContextHandler();
    handler.setResourceBase(contextBase.getPath());
    ServletContext context = handler.getServletContext();
    PolicyServlet servlet = new PolicyServlet();
    // The config has a fixed name and no init parameters, so init depends only on the context.
    servlet.init(new ServletConfig() {
      public String getServletName() {
        return "policy";
      }

      public ServletContext getServletContext() {
        return context;
      }

      public String getInitParameter(String name) {
        return null;
      }

      public Enumeration<String> getInitParameterNames() {
        return Collections.emptyEnumeration();
      }
    });
    return servlet;
  }

  static File policyFolder(String strongName) throws Exception {
    File dir = Files.createTempDirectory("web").toFile();
    new File(dir, "app").mkdirs();
    // The file name is the strong name followed by .gwt.rpc, placed under app; it holds one policy
    // line, for java.lang.String.
    Files.write(new File(dir, "app/" + strongName + ".gwt.rpc").toPath(),
        "java.lang.String, true, true, true, true, java.lang.String/2004016611, 2004016611\n".getBytes("UTF-8"));
    return dir;
  }

  @Test
  public void rpcPolicyIsReadThroughTheHostFirstThenTheContext() throws Exception {
    File empty = Files.createTempDirectory("empty").toFile();
    // The policy lives only under the folder named by this property while the context base is
    // empty, so finding it proves the host path is read.
    System.setProperty("rebel.web_root", policyFolder("HOST").getPath());
    try {
      assertNotNull(servlet(empty).policy("HOST"));
      PolicyServlet failingLog = servlet(empty);
      failingLog.logThrows = true;
      assertNull(failingLog.policy("MISSING"));
    } finally {
      // Cleared in finally so that later checks and tests read policies only through the context.
      System.clearProperty("rebel.web_root");
    }
    // Without the property, the policy is found in the context's own resource base.
    assertNotNull(servlet(policyFolder("CONTEXT")).policy("CONTEXT"));
  }

  /**
   * The annotation sets the JSON key for name, so "fullName" encodes as {"fullName":"Ann"}.
   */
  static String person(String propertyName) {
    return "package auto; public interface Person {"
        + " @com.google.web.bindery.autobean.shared.AutoBean.PropertyName(\"" + propertyName + "\") String getName();"
        + " void setName(String name); String greet(); }";
  }

  /**
   * Each category's static greet returns its own class name, which shows which category the
   * factory is using.
   */
  static String category(String name) {
    return "package auto; public class " + name + " { public static String greet("
        + "com.google.web.bindery.autobean.shared.AutoBean<Person> bean) { return \"" + name + "\"; } }";
  }

  static String factory(String category) {
    return "package auto; @com.google.web.bindery.autobean.shared.AutoBeanFactory.Category(" + category + ".class)"
        + " public interface Factory extends com.google.web.bindery.autobean.shared.AutoBeanFactory {"
        + " com.google.web.bindery.autobean.shared.AutoBean<Person> person(); }";
  }

  static AutoBean<?> person(Object factory) throws Exception {
    // Reflection is needed because Person and Factory are compiled at run time and are unknown
    // when the test is compiled.
    AutoBean<?> bean = (AutoBean<?>) factory.getClass().getMethod("person").invoke(factory);
    bean.as().getClass().getMethod("setName", String.class).invoke(bean.as(), "Ann");
    return bean;
  }

  static Object greet(AutoBean<?> bean) throws Exception {
    return bean.getType().getMethod("greet").invoke(bean.as());
  }

  @Test
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void autoBeansFollowAReload() throws Exception {
    Sources app = new Sources();
    app.compile("auto.Person", person("name"), "auto.CatA", category("CatA"), "auto.CatB", category("CatB"),
        "auto.Factory", factory("CatA"));
    // The factory is created once, so the later checks show this same instance following both
    // recompiles; the raw cast is needed because Class<?> does not meet create's generic bound.
    Object factory = AutoBeanFactorySource.create((Class) app.load("auto.Factory"));
    String url = app.serve(new HttpServlet() {
      @Override
      protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
          // The body is the payload, a space and the greeting, for example {"name":"Ann"} CatA.
          response.getWriter().print(AutoBeanCodex.encode(person(factory)).getPayload() + " " + greet(person(factory)));
        } catch (Exception e) {
          // doGet may throw only IOException or ServletException, so reflective failures are
          // wrapped.
          throw new IOException(e);
        }
      }
    });
    assertEquals("{\"name\":\"Ann\"} CatA", Sources.request(url, null));

    // Only Person changes: the key becomes fullName while the category stays CatA.
    app.compile("auto.Person", person("fullName"));
    assertEquals("{\"fullName\":\"Ann\"} CatA", Sources.request(url, null));

    // Only Factory changes, so the greeting switches to CatB while the fullName key from the
    // previous reload stays.
    app.compile("auto.Factory", factory("CatB"));
    assertEquals("{\"fullName\":\"Ann\"} CatB", Sources.request(url, null));
  }

  /** In a JVM of its own: the plug-in replays the RequestFactory interfaces of every GWT copy it saw. */
  @Test
  public void requestFactoryWithGwtInWebInfLib() throws Exception {
    File war = Files.createTempDirectory("war").toFile();
    // Classes and rebel.xml go into WEB-INF/classes, so the web app's loader serves the
    // application.
    Sources app = new Sources(new File(war, "WEB-INF/classes"));
    RequestFactoryTest.compile(app);
    new File(war, "WEB-INF/lib").mkdirs();
    // A symbolic link to the jar that holds RequestFactoryServlet gives the web app its own copy
    // of GWT without copying the file; the file system must support such links.
    Files.createSymbolicLink(new File(war, "WEB-INF/lib/gwt-user.jar").toPath(),
        Paths.get(RequestFactoryServlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
    WebAppContext webApp = new WebAppContext(war.getPath(), "/");
    // Registered by class name, so the servlet is loaded through the web app's loader from
    // WEB-INF/lib and not from the test classpath.
    webApp.addServlet(RequestFactoryServlet.class.getName(), "/*");
    String url = Sources.start(webApp);

    String hello = RequestFactoryTest.invoke(url, "hello");
    assertTrue(hello, hello.contains("\"hello Ann\""));
    // Recompiling the service under WEB-INF/classes must change the next answer from "hello Ann"
    // to "hi Ann".
    app.compile("rf.PersonService", RequestFactoryTest.service("hi"));
    assertTrue(RequestFactoryTest.invoke(url, "hello").contains("\"hi Ann\""));
  }
}
