/*
 * Rewrites the findResource and findClass methods of a web application class loader so that each
 * call to addContainingClassPathEntry is skipped while the integration reports a plugin dependency
 * check for this loader. In that case the call yields false and a trace message is logged;
 * otherwise the call proceeds unchanged.
 */
package org.zeroturnaround.jrebel.integration.gwt;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * 
 * Disables adding system class path entries to the application class path while JRebel
 * checks plugin dependencies.
 * 
 */
public class WebAppClassLoaderExtensionCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    
    ExprEditor editor = new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("addContainingClassPathEntry".equals(m.getMethodName())) {
          // $2 and $3 are the second and third arguments of the skipped call, used only in the
          // trace message.
          m.replace( "if (IntegrationFactory.getInstance().isCheckingPluginDependencies(this)) {" +
                     "  Logger log = LoggerFactory.getInstance();" +
                     "  if (log.isTraceEnabled())" +
                     "    log.trace(\"Disabled adding system class path entry '\" + $2 + \"' for '\" + $3 +" +
                     " \"' to the application class path - JRebel plugin dependency check\");" +
                     "  $_ = false;" +
                     "}" +
                     "else" +
                     "  $_ = $proceed($$);"
          );
        }
      }
    };
    
    // Each method is instrumented in its own try, so a missing findResource does not stop
    // findClass from being rewritten.
    try {
      ctClass.getDeclaredMethod("findResource").instrument(editor);
    }
    catch (NotFoundException e) {
      // not declared, nothing to instrument
    }
    try {
      ctClass.getDeclaredMethod("findClass").instrument(editor);
    }
    catch (NotFoundException e) {
      // not declared, nothing to instrument
    }
    
  }
}
