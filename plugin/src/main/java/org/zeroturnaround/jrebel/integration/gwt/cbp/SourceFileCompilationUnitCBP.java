/*
 * When the class has no lastModified field, adds a __lastModified field that every constructor
 * fills from getSourceFile().getLastModified(). getLastModified is rewritten to return that stored
 * value. Classes that already declare lastModified are left unchanged.
 */
package org.zeroturnaround.jrebel.integration.gwt.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SourceFileCompilationUnitCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("com.google.gwt.dev.resource");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    try {
      // Any exception from this lookup, not only a missing field, takes the branch that adds the
      // field.
      ctClass.getDeclaredField("lastModified");
    } catch (Exception e) {
      ctClass.addField(CtField.make("private Long __lastModified;", ctClass));
      CtMethod method = ctClass.getDeclaredMethod("getLastModified");
      // The value is unboxed here, so getLastModified throws a NullPointerException if it is
      // called before a constructor has stored the value.
      method.setBody("return $0.__lastModified.longValue();");
      CtConstructor[] constructors = ctClass.getConstructors();
      // insertAfter runs after each constructor's own body, so getSourceFile can already be read.
      for (int i = 0; i < constructors.length; i++)
        constructors[i].insertAfter("$0.__lastModified = "
            + "Long.valueOf(getSourceFile().getLastModified());");
    }
  }
}
