/*
 * Makes fireEvent call GwtResourceReloader.INSTANCE.beforeRequest() before any of its own code
 * runs.
 */
package org.zeroturnaround.jrebel.integration.gwt.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.gwt.GwtResourceReloader;

public class HandlerManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  protected final Logger log = LoggerFactory.getLogger("GWT");

  @Override
  public void process(ClassPool cp, ClassLoader tccl, CtClass ctClass) throws Exception {
    // A class without fireEvent, or one where the insert fails, is left unchanged.
    try {
      CtMethod m = ctClass.getDeclaredMethod("fireEvent");
      m.insertBefore(GwtResourceReloader.class.getName() + ".INSTANCE.beforeRequest();");
    } catch (Exception e) {
      // The failure is only logged at debug level, so processing carries on.
      log.debug("Couldn't process HandlerManager: {}", e.getMessage());
    }
  }

}
