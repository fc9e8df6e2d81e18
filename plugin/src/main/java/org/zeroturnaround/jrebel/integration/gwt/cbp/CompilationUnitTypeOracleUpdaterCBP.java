/*
 * Patches the three-argument addNewTypesDontIndex of CompilationUnitTypeOracleUpdater by rewriting
 * two of the calls inside it.
 */
package org.zeroturnaround.jrebel.integration.gwt.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Types of recompiled units are built again instead of being skipped as already added, and are
 * resolved again.
 */
public class CompilationUnitTypeOracleUpdaterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    for (CtMethod m : ctClass.getDeclaredMethods("addNewTypesDontIndex")) {
      // Overloads with any other parameter count are left untouched.
      if (m.getParameterTypes().length != 3) {
        continue;
      }
      m.instrument(new ExprEditor() {
        public void edit(MethodCall call) throws CannotCompileException {
          if ("containsKey".equals(call.getMethodName())) {
            // The containsKey test is forced to false only when its receiver is
            // typesByInternalName, so a type already indexed there is created again; lookups on
            // other maps keep their answer.
            call.replace("$_ = $0 != typesByInternalName && $proceed($$);");
          } else if ("createType".equals(call.getMethodName())) {
            // Removing the new type's source name from resolvedTypeSourceNames makes the later
            // resolve pass treat it as unresolved; a null result is skipped.
            call.replace("$_ = $proceed($$);" +
                "if ($_ != null) {" +
                "  resolvedTypeSourceNames.remove($_.getQualifiedSourceName());" +
                "}");
          }
        }
      });
    }
  }
}
