/*
 * Gives a class a getLastModifiedTime method returning the moment its instance was created, unless
 * the class already declares one. Interfaces are skipped.
 */
package org.zeroturnaround.jrebel.integration.gwt.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class GetLastModifiedCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool cp, ClassLoader tccl, CtClass ctClass) throws Exception {
    // Interfaces are skipped because they cannot take the instance field added below.
    if (ctClass.isInterface()) return;
    
    // A NotFoundException here means the method is absent, and the catch adds it.
    try {
      ctClass.getDeclaredMethod("getLastModifiedTime");
    } catch (Exception e) {
      // expose the creation time as last modified time
      ctClass.addInterface(cp.get(GetLastModifiedInterface.class.getName()));
      // The time is set once per instance at construction, so later calls return the same value.
      ctClass.addField(CtField.make("public final long createdTime = System.currentTimeMillis();", ctClass));

      ctClass.addMethod(CtNewMethod.make("" +
              "public long getLastModifiedTime() {" +
              "  return createdTime;" +
              "}", ctClass));
    }
  }
}
