/*
 * Makes the class implement TypeDataInterface and adds a getInternalName that returns the
 * internalName field, unless the class already declares one. This lets code that casts these
 * objects to that interface read the name.
 */
package org.zeroturnaround.jrebel.integration.gwt.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TypeOracleMediatorTypeDataCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(TypeDataInterface.class.getName()));
    try {
      // Any exception from the lookup leads to adding the method.
      ctClass.getDeclaredMethod("getInternalName");
    } catch (Exception e) {
      ctClass.addMethod(CtNewMethod.make("public String getInternalName() {" + //
          "  return internalName;" + //
          "}", ctClass));
    }
  }
}
