/*
 * Rewrites a class loader's findResource and findClass methods so each call to
 * addContainingClassPathEntry inside them yields false, without being made, while the integration
 * reports a plugin dependency check for that loader. Otherwise the original call runs unchanged.
 */
package org.zeroturnaround.jrebel.integration.gwt.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WebAppClassLoaderExtensionCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // skip adding system class path entries while JRebel checks plugin dependencies
    cp.importPackage("org.zeroturnaround.javarebel");
    ExprEditor editor = new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Matching is by method name only, so every overload of that name called here is
        // rewritten.
        if ("addContainingClassPathEntry".equals(m.getMethodName())) {
          // In Javassist source, $2 and $3 are the call's second and third arguments, $_ is its
          // result, and $proceed($$) makes the original call with all arguments.
          m.replace(
              "if (IntegrationFactory.getInstance().isCheckingPluginDependencies(this)) {" +
              "  Logger log = LoggerFactory.getInstance();" +
              "  if (log.isTraceEnabled())" +
              "    log.trace(\"Disabled adding system class path entry '\" + $2 + \"' for '\" + $3 + \"' to the application class path - JRebel plugin dependency check\");" +
              "  $_ = false;" +
              "}" +
              "else" +
              "  $_ = $proceed($$);");
        }
      }
    };
    // Each method has its own try, so if findResource is absent, findClass is still instrumented.
    try {
      ctClass.getDeclaredMethod("findResource").instrument(editor);
    } catch (NotFoundException e) { // method not declared, nothing to instrument
    }
    try {
      ctClass.getDeclaredMethod("findClass").instrument(editor);
    } catch (NotFoundException e) { // method not declared, nothing to instrument
    }
  }
}
