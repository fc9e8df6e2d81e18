/*
 * Makes the processed generator register the resources it prepares with GwtResourceReloader, keyed
 * by the client bundle's qualified source name. Inside prepare, each call named accept is kept,
 * and then every element of resources is passed to addResource. The class is left unchanged when
 * the class pool cannot see TreeLogger.
 */
package org.zeroturnaround.jrebel.integration.gwt.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.gwt.GwtResourceReloader;

public class CssResourceGeneratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, final ClassLoader tccl, CtClass ctClass)  throws Exception {
    // TreeLogger serves as a marker for GWT dev classes. Without it the edit would not compile, so
    // the class is skipped with an info log.
    try {
      cp.get("com.google.gwt.core.ext.TreeLogger");
    } catch (NotFoundException e) {
      LoggerFactory.getLogger("GWT").info("Skip {} on {} gwt-dev.jar is probably missing", getClass().getName(), ctClass.getName());
      return;
    }

    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    final CtMethod m = ctClass.getDeclaredMethod("prepare");
    
    m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          String methodName = m.getMethodName();
          // Each match re-registers every resource after the call, and the original result is kept
          // in $_.
          if ("accept".equals(methodName)) {
            m.replace(
              "{" +
              "  $_ = $proceed($$);" +
              "  for (int i = 0; i < resources.length; i++) {" +
              "    " + GwtResourceReloader.class.getName() + ".addResource(resources[i], context.getClientBundleType().getQualifiedSourceName());" +
              "  }" +
              "}");
          }
        }
      });
  }

  /**
   * The cached result is keyed on whether TreeLogger is visible, matching the skip check in
   * process.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader tccl) {
    return CachingPolicy.keyOnClasses(cp, new String[] { "com.google.gwt.core.ext.TreeLogger" });
  }
}
