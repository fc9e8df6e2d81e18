/*
 * Adds a fixed serialVersionUID field to the processed class. Which value it gets depends only on
 * how many fields and constructors the class declares. A class that matches none of the three
 * checks is left unchanged.
 */
package org.zeroturnaround.jrebel.integration.gwt.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CompiledClassCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool cp, ClassLoader tccl, CtClass ctClass) throws Exception {
    addSUID(ctClass);
  }
  
  private void addSUID(CtClass ctClass) throws CannotCompileException {
    // The checks run in order, so any class with 10 declared fields takes the first value whatever
    // its constructor count. For example, 9 fields with 2 constructors gets the second value, 9
    // fields with 3 constructors gets the third, and 9 fields with 4 constructors gets nothing.
    if (isGwt25(ctClass)) {
      ctClass.addField(CtField.make("private static final long serialVersionUID = -522865011538185836;", ctClass));
    } else if (isGwt26(ctClass)) {
      ctClass.addField(CtField.make("private static final long serialVersionUID = 4010640329895161752L;", ctClass));
    } else if (isGwt27(ctClass)) {
      ctClass.addField(CtField.make("private static final long serialVersionUID = -8620562095559590192L;", ctClass));
    }
  }
  
  private boolean isGwt25(CtClass ctClass) {
    return ctClass.getDeclaredFields().length == 10;
  }
  
  private boolean isGwt26(CtClass ctClass) {
    return ctClass.getDeclaredConstructors().length == 2 
        && ctClass.getDeclaredFields().length == 9;
  }
  
  private boolean isGwt27(CtClass ctClass) {
    return ctClass.getDeclaredConstructors().length == 3 
        && ctClass.getDeclaredFields().length == 9;
  }
}
