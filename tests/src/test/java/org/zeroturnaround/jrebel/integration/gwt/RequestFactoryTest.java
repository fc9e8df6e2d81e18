/*
 * Checks that server-side RequestFactory follows reloads of the interfaces and services of an
 * application built at run time. Helpers build Java source text for a service, a proxy, a request
 * context and a factory. Operation keys come from OperationKey, and invoke posts one call to the
 * served servlet. A ServiceLayerDecorator counts how many method lookups reach it. That count
 * shows when a lookup is cached and when a reload clears the cache.
 */
package org.zeroturnaround.jrebel.integration.gwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.google.web.bindery.requestfactory.server.DefaultExceptionHandler;
import com.google.web.bindery.requestfactory.server.RequestFactoryServlet;
import com.google.web.bindery.requestfactory.server.ServiceLayer;
import com.google.web.bindery.requestfactory.server.ServiceLayerDecorator;
import com.google.web.bindery.requestfactory.vm.impl.OperationKey;

import org.junit.Test;

public class RequestFactoryTest {
  static final String RF = "com.google.web.bindery.requestfactory.shared.";
  /**
   * The erased descriptor shared by hello(String), bye(String) and find(String), because each
   * takes a String and returns Request whatever the type argument.
   */
  static final String REQUEST = "(Ljava/lang/String;)L" + RF.replace('.', '/') + "Request;";

  /**
   * The argument becomes hello's greeting, so service("hi") makes hello("Ann") return "hi Ann";
   * this shows whether recompiled code is the code that runs.
   */
  static String service(String hello) {
    return "package rf; public class PersonService {"
        + " public static String hello(String n) { return \"" + hello + " \" + n; }"
        + " public static String bye(String n) { return \"bye \" + n; }"
        + " public static Person find(String id) { return new Person(); } }";
  }

  /**
   * The name varies so that a second proxy for Person, OtherProxy, can be added after the first
   * build.
   */
  static String proxy(String name) {
    return "package rf; @" + RF + "ProxyFor(Person.class) public interface " + name + " extends " + RF
        + "ValueProxy { String getName(); }";
  }

  /**
   * The extra text is placed in the interface body, which is how the reload adds bye.
   */
  static String request(String extra) {
    return "package rf; @" + RF + "Service(PersonService.class) public interface PersonRequest extends " + RF
        + "RequestContext { " + RF + "Request<String> hello(String n); " + RF + "Request<PersonProxy> find(String id); "
        + extra + " }";
  }

  static String operation(String method) {
    // The same key string is sent over HTTP and passed directly to resolveDomainMethod, so both
    // paths look up the same operation.
    return new OperationKey("rf.PersonRequest", method, REQUEST).get();
  }

  /** A request to the RequestFactory servlet at the URL. */
  static String invoke(String url, String method) throws Exception {
    // Posts a single invocation of the operation on factory rf.AppFactory with the one argument
    // "Ann".
    return Sources.request(url, "{\"F\":\"rf.AppFactory\",\"I\":[{\"O\":\"" + operation(method) + "\",\"P\":[\"Ann\"]}]}");
  }

  /** The application, its RequestFactory builders made by GWT's annotation processor. */
  static void compile(Sources app) throws Exception {
    app.compile("rf.Person", "package rf; public class Person { public String getName() { return \"Ann\"; } }",
        "rf.PersonProxy", proxy("PersonProxy"), "rf.PersonService", service("hello"),
        "rf.PersonRequest", request(""),
        "rf.AppFactory", "package rf; public interface AppFactory extends " + RF + "RequestFactory {"
            + " PersonRequest person(); }");
  }

  /**
   * Counts only the lookups that reach this decorator, so a result served from a cache above it
   * leaves the count unchanged.
   */
  static class Counter extends ServiceLayerDecorator {
    int calls;

    @Override
    public Method resolveDomainMethod(String operation) {
      calls++;
      return super.resolveDomainMethod(operation);
    }

    ServiceLayer layer() {
      // getTop gives the head of the decorator chain, so calls made through it pass through every
      // layer, including any cache in front of this decorator.
      return getTop();
    }
  }

  @Test
  public void requestFactoryPicksUpChangedServices() throws Exception {
    Sources app = new Sources();
    compile(app);
    // the interface gains a method that the generated builder does not list
    app.compile("-proc:none", "", "rf.PersonRequest", request(RF + "Request<String> bye(String n);"),
        "rf.OtherProxy", proxy("OtherProxy"));
    // The RequestFactory code resolves rf types by name, so the context loader must be the
    // application's loader.
    Thread.currentThread().setContextClassLoader(app.loader);
    Counter counter = new Counter();
    String url = app.serve(new RequestFactoryServlet(new DefaultExceptionHandler(), counter));

    // bye exists only in the recompiled interface, so this passes only if the reloaded interface
    // is used.
    assertTrue(invoke(url, "bye"), invoke(url, "bye").contains("\"bye Ann\""));
    ServiceLayer layer = counter.layer();
    Class<?> other = app.load("rf.OtherProxy");
    // OtherProxy did not exist when the servlet started; resolving it as the client type for
    // Person shows that new proxies are seen.
    assertEquals(other, layer.resolveClientType(app.load("rf.Person"), other, true));

    int calls = counter.calls;
    layer.resolveDomainMethod(operation("hello"));
    layer.resolveDomainMethod(operation("hello"));
    // Two lookups of the same operation add one call, because the second lookup is answered before
    // it reaches the counter.
    assertEquals(calls + 1, counter.calls);

    // The static field is read reflectively so its identity can be compared before and after a
    // reload.
    Field deobfuscator = Class.forName("com.google.web.bindery.requestfactory.server.ResolverServiceLayer")
        .getDeclaredField("deobfuscator");
    deobfuscator.setAccessible(true);
    Object before = deobfuscator.get(null);
    // Recompiling only the service must clear cached state: the next lookup reaches the counter
    // again and the field holds a new object.
    app.compile("rf.PersonService", service("hi"));
    assertTrue(invoke(url, "hello").contains("\"hi Ann\""));
    layer.resolveDomainMethod(operation("hello"));
    assertEquals(calls + 2, counter.calls);
    assertNotSame(before, deobfuscator.get(null));
    // bye must still resolve after that rebuild.
    assertTrue(invoke(url, "bye").contains("\"bye Ann\""));
  }
}
