package org.zeroturnaround.jrebel.integration.gwt.requestfactory;

/**
 * Added to ResolverServiceLayer by ResolverServiceLayerCBP, so JrDeobfuscator can resolve domain
 * classes through it.
 */
public interface JrResolverServiceLayer {

  Class<?> resolveDomainClass(Class<?> clazz);
}
