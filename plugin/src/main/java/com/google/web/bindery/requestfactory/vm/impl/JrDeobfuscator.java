package com.google.web.bindery.requestfactory.vm.impl;

import com.google.web.bindery.requestfactory.shared.BaseProxy;
import com.google.web.bindery.requestfactory.shared.EntityProxy;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.bytecode.Descriptor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.jrebel.integration.gwt.GwtPlugin;
import org.zeroturnaround.jrebel.integration.gwt.requestfactory.JrResolverServiceLayer;

/**
 * Deobfuscator that picks up RequestFactory changes at runtime: before a request
 * context is looked up, the registered factory interfaces are rescanned and
 * operation data is added for new public request context methods. Client proxy
 * classes added for a domain class are tracked as well and reported ahead of the
 * originally known proxies.
 */
public class JrDeobfuscator extends Deobfuscator {

  private static final Logger log = LoggerFactory.getLogger(GwtPlugin.PRODUCT_PREFIX);

  /**
   * Factory interfaces to rescan; because this is a set, registering the same class twice scans it
   * only once.
   */
  private Set<Class<?>> factoryClasses = new HashSet<Class<?>>();
  /**
   * Binary names of proxies added at runtime, keyed by the domain class binary name; each value
   * keeps insertion order so that getClientProxies can put the newest first.
   */
  private Map<String, Set<String>> proxyClasses = new HashMap<String, Set<String>>();

  public void addFactoryClasses(Collection<Class<?>> factoryClasses) {
    this.factoryClasses.addAll(factoryClasses);
  }

  /**
   * Returns a copy, so callers cannot change the registered set through it; its order follows the
   * hash set.
   */
  public List<Class<?>> getFactoryClasses() {
    return new ArrayList<Class<?>>(factoryClasses);
  }

  @Override
  public String getRequestContext(String operation) {
    // Rescanning first lets an operation from a newly added context method resolve in this same
    // lookup.
    rescanFactories();
    return super.getRequestContext(operation);
  }

  /**
   * Returns the domain class name that the resolver maps the client class to, or the client class
   * name itself when the class can't be loaded or the resolver throws; the class is loaded without
   * being initialised.
   */
  private String resolveDomainClass(JrResolverServiceLayer resolver, String className) {
    String result;
    try {
      Class<?> clientClass = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
      Class<?> domainClass = resolver.resolveDomainClass(clientClass);
      result = domainClass.getName();
    } catch (ClassNotFoundException e) {
      log.trace("Failed to find client class {} when trying to resolve the domain class.", className);
      result = className;
    }
    catch (RuntimeException e) {
      result = className;
    }
    return result;
  }

  public void addProxyClass(JrResolverServiceLayer resolver, Class<?> domainClass, Class<?> clientClass) {
    // Only proxy subtypes are tracked; the BaseProxy and EntityProxy interfaces themselves are
    // skipped.
    if (!(BaseProxy.class.isAssignableFrom(clientClass)) || BaseProxy.class.equals(clientClass) || EntityProxy.class.equals(clientClass) ) {
      return;
    }

    String domainClassName = domainClass.getName();
    String clientClassName = clientClass.getName();

    // The pair is kept only when the resolver confirms this mapping; a failed resolution returns
    // the client name, which then has to equal the domain name for the proxy to be kept.
    if (! domainClassName.equals(resolveDomainClass(resolver, clientClassName))) {
      return;
    }

    // Proxies that the inherited data already lists are not added a second time here.
    List<String> superProxies = super.getClientProxies(domainClassName);
    if (superProxies != null && superProxies.contains(clientClassName)) {
      return;
    }

    Set<String> proxies = proxyClasses.get(domainClassName);
    if (proxies == null) {
      proxies = new LinkedHashSet<String>();
      proxyClasses.put(domainClassName, proxies);
    }
    proxies.add(clientClassName);
  }

  @Override
  public List<String> getClientProxies(String binaryTypeName) {
    List<String> proxies = new ArrayList<String>();
    Set<String> myProxies = proxyClasses.get(binaryTypeName);
    if (myProxies != null) {
      proxies.addAll(myProxies);
      Collections.reverse(proxies);
    }
    List<String> superProxies = super.getClientProxies(binaryTypeName);
    if (superProxies != null) {
      proxies.addAll(superProxies);
    }
    return proxies;
  }

  private void rescanFactories() {
    log.trace("Rescanning factories in {}", this);
    // This is the inherited map itself, so the puts below change what the superclass lookups see.
    Map<OperationKey, OperationData> opData = getOperationData();
    for (Class<?> factoryClass : factoryClasses) {
      for (Method factoryMethod : factoryClass.getDeclaredMethods()) {
        if (!Modifier.isPublic(factoryMethod.getModifiers())) {
          continue;
        }
        // The return type of the factory method is taken as the request context interface, with
        // generic parameters erased.
        Class<?> contextClass = factoryMethod.getReturnType();
        String requestContextBinaryName = contextClass.getName();
        for (Method contextMethod : contextClass.getDeclaredMethods()) {
          if (!Modifier.isPublic(contextMethod.getModifiers())) {
            continue;
          }
          String methodName = contextMethod.getName();
          String clientMethodDesc = methodDesc(contextMethod);
          OperationKey key = new OperationKey(requestContextBinaryName,
              methodName, clientMethodDesc);
          log.trace("Computed key {} for {}.{}{}", key.get(), requestContextBinaryName, methodName, clientMethodDesc);
          // Existing entries are never replaced, so rescanning on every lookup only adds methods
          // not seen before; the domain descriptor is set to the client descriptor because no
          // domain method is resolved here.
          if (!opData.containsKey(key)) {
            log.trace("Adding operation data for new method {} with key {}",
                contextMethod, key.get());
            opData.put(
                key,
                new OperationData.Builder()
                    .withMethodName(methodName)
                    .withClientMethodDescriptor(clientMethodDesc)
                    .withDomainMethodDescriptor(clientMethodDesc)
                    .withRequestContext(requestContextBinaryName).build());
          }
        }
      }
    }
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private Map<OperationKey, OperationData> getOperationData() {

    try {
      // Reads the private operationData field of the superclass; a failure becomes an unchecked
      // exception, which also fails the getRequestContext call that started the rescan.
      return (Map) ReflectionUtil.getFieldValue(Deobfuscator.class, this, "operationData");
    } catch (Exception e) {
      log.error("Failed to get operationData from deobfuscator", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Builds a JVM method descriptor from erased types through javassist; a method taking long and
   * String and returning void gives (JLjava/lang/String;)V.
   */
  private static String methodDesc(Method m) {
    StringBuilder desc = new StringBuilder("(");

    for (Class<?> paramType : m.getParameterTypes()) {
      desc.append(Descriptor.of(paramType.getName()));
    }

    desc.append(')');
    desc.append(Descriptor.of(m.getReturnType().getName()));

    return desc.toString();
  }
}
