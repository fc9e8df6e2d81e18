/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel.integration.support;

import javassist.ClassPool;

/** The stand-in keeps no cache: every class is processed afresh. */
public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return null;
  }

  public static class CachingPolicy {
    public static CachingPolicy keyOnClasses(ClassPool cp, String[] classNames) {
      return new CachingPolicy();
    }
  }
}
