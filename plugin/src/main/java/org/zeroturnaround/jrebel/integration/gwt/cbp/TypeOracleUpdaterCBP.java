/*
 * In newRealClassType, every construction of a class whose name ends with JRealClassType is
 * followed by a lookup. The new object is replaced with whatever $1.getType returns for its
 * qualified source name.
 */
package org.zeroturnaround.jrebel.integration.gwt.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TypeOracleUpdaterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("com.google.gwt.dev.javac.typemodel");
    ctClass.getDeclaredMethod("newRealClassType").instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        // The check is a suffix match on the class name, so any class whose name ends this way is
        // affected.
        if (e.getClassName().endsWith("JRealClassType")) {
          // The freshly built instance only supplies the name. The value returned is the one
          // $1.getType returns for that name, cast to JRealClassType.
          e.replace("$_ = $proceed($$);" + //
              "$_ = (JRealClassType) $1.getType($_.getQualifiedSourceName());");
        }
      }
    });
  }
}
