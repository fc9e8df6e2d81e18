/*
 * Rewrites the bytecode of the given class so that, in its generateOnce method, each call to
 * deduceTemplateFile still returns its result but also passes the matching template resource and
 * the binder interface's qualified name to GwtResourceReloader.addResource. The class is left
 * unchanged when TreeLogger cannot be found in the class pool.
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

public class UiBinderGeneratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // skip when gwt-dev classes are not available
    try {
      // The result is unused; this only checks that the class is present, and a NotFoundException
      // ends processing after one log line.
      cp.get("com.google.gwt.core.ext.TreeLogger");
    } catch (NotFoundException e) {
      LoggerFactory.getLogger("GWT").info("Skip {} on {} gwt-dev.jar is probably missing",
        getClass().getName(), ctClass.getName());
      return;
    }

    // These imports let the injected source name types such as UiBinderGenerator without package
    // prefixes when Javassist compiles it.
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("com.google.gwt.uibinder.rebind");
    
    // If generateOnce is absent, getDeclaredMethod throws NotFoundException out of process.
    CtMethod m = ctClass.getDeclaredMethod("generateOnce");
    m.instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        if ("deduceTemplateFile".equals(m.getMethodName())) {
          try {
            // $proceed($$) makes the original call with its own arguments and $_ holds its result;
            // resourceOracle and interfaceType must resolve inside generateOnce for this form to
            // compile.
            m.replace("{" +
              "  $_ = $proceed($$);" +
              "  " + GwtResourceReloader.class.getName() + ".addResource(resourceOracle.getResourceMap().get($_), interfaceType.getQualifiedSourceName());" +
            "}");
          } catch (Exception e) {
            // fall back to a class loader lookup when the resource oracle form does not compile
            m.replace("{" +
            "  $_ = $proceed($$);" +
            "  " + GwtResourceReloader.class.getName() + ".addResource(UiBinderGenerator.class.getClassLoader().getResource($_), interfaceType.getQualifiedSourceName());" +
            "}");
          }
        }
      }

    });
  }
  
  protected CachingPolicy getCachingPolicy(ClassPool cp) {
    // Keys on the same class name that process checks for.
    return CachingPolicy.keyOnClasses(cp, new String[] {"com.google.gwt.core.ext.TreeLogger"});
  }
}
