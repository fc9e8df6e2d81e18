/*
 * Uses Javassist to rewrite a proxy AutoBean class. Every property traversal rebuilds the bean
 * type's property data instead of reusing cached data. Proxies built with a JrFactoryHandler are
 * also tied to reloads of their factory interface.
 */
package org.zeroturnaround.jrebel.integration.gwt.requestfactory.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.gwt.autobeans.JrFactoryHandler;

public class ProxyAutoBeanCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The property data field is looked up as propertyData, and the name data is used when the
    // class does not declare that field. The inserted code refers to whichever name was found.
    String propertyDataName = "propertyData";
    try {
      ctClass.getDeclaredField(propertyDataName);
    } catch (NotFoundException e) {
      propertyDataName = "data";
    }

    CtMethod method = ctClass.getDeclaredMethod("traverseProperties");

    // Runs before the original body, so stale cached data for beanType is dropped and recalculated
    // first. In makeProxy, $1 and $2 are Javassist's names for the first and second parameters.
    method.insertBefore("{"
      + "  cache.remove(beanType);"
      + "  " + propertyDataName + " = calculateData(beanType);"
      + "}");

    // A factory proxy's handler learns its factory interface and hears of that interface's reloads.
    ctClass.getDeclaredMethod("makeProxy").insertBefore("if ($2 instanceof " + JrFactoryHandler.class.getName() + ") {"
      + "  ((" + JrFactoryHandler.class.getName() + ") $2).jrSetFactoryClass($1);"
      + "  org.zeroturnaround.javarebel.ReloaderFactory.getInstance().addClassReloadListener($1,"
      + "      org.zeroturnaround.javarebel.integration.util.WeakUtil.weakCEL((" + JrFactoryHandler.class.getName() + ") $2));"
      + "}");
  }

}
