/*
 * In the rebind method taking TreeLogger, String and ArtifactAcceptor, every call named get
 * returns null while ClassLoadHelper reports regeneration. This forces a fresh lookup instead of a
 * value cached in typeOracle. When regeneration is off, the original call runs.
 */
package org.zeroturnaround.jrebel.integration.gwt.cbp;

import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.dev.shell.ArtifactAcceptor;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.gwt.ClassLoadHelper;

public class StandardRebindOracleCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The overload is chosen by its exact parameter types. If no such method exists,
    // NotFoundException leaves process uncaught.
    CtMethod m = ctClass.getDeclaredMethod("rebind",
        cp.get(new String[] { TreeLogger.class.getName(), String.class.getName(), ArtifactAcceptor.class.getName() }));

    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // This matches every call named get inside rebind, not only calls on typeOracle.
        if ("get".equals(m.getMethodName())) {
          m.replace(
              //Forces to look up new classType as it caches it in "typeOracle" var
              "{ " +
                "if (" + ClassLoadHelper.class.getName() + ".isRegenerateClasses()) {" +
                "  $_ = null;" +
                "} else {"+
                "  $_ = $proceed($$);" +
                "}" +
                "}");
        }

      }
    });
  }
}
