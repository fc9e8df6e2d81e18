/*
 * Turns the processed bridge into a JRebel class event listener and makes create record every
 * requested class with GwtResourceReloader. On a class event it asks the ModuleSpace host to
 * rebind the class's source name, inside ClassLoadHelper's regenerate bracket. The logger field is
 * added first because the injected listener code uses it.
 */
package org.zeroturnaround.jrebel.integration.gwt.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.gwt.ClassLoadHelper;
import org.zeroturnaround.jrebel.integration.gwt.GwtResourceReloader;

public class GWTBridgeImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  protected final Logger log = LoggerFactory.getLogger("GWT");

  /**
   * The static jrLogger field must exist before onClassEvent is compiled, because the injected
   * code logs through it.
   */
  public void addLogger(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"GWT\");", ctClass));
  }

  @Override
  public void process(ClassPool cp, final ClassLoader tccl, CtClass ctClass)  throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("com.google.gwt.dev.shell");

    addLogger(ctClass);

    implementReloadListener(cp, ctClass);

    final CtMethod m = ctClass.getDeclaredMethod("create");

    // The code runs after create returns normally, so a create that throws records nothing.
    m.insertAfter("" +
        GwtResourceReloader.class.getName() + ".addClass(requestedClass);");
  }

  /**
   * Declares the ClassEventListener interface and adds its two methods, priority and onClassEvent.
   */
  private void implementReloadListener(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // The listener reports the web priority constant to JRebel.
    ctClass.addMethod(CtNewMethod.make("public int priority() { return ClassEventListener.PRIORITY_WEB; }", ctClass));
    // The binary name, such as a.B$C, is converted to a source name before rebind. Errors are
    // logged, not thrown. The finally block always calls exitRegenerateClasses, balancing the
    // enter call.
    ctClass.addMethod(CtNewMethod.make("" +
            "public void onClassEvent(int eventType, Class clazz) {" +
            "  jrLogger.debug(\"Going to reinitialize resource info beans... {}\", clazz);" +
            "  " + ClassLoadHelper.class.getName() + ".enterRegenerateClasses();" +
            "  try {" +
            "    String sourceName = com.google.gwt.dev.util.Name.BinaryName.toSourceName(clazz.getName());" +
            "    ((ModuleSpace)host).rebind(sourceName);" +
            "  } catch (Throwable e) {" +
            "    jrLogger.error(null, e);" +
            "  }" +
            "  finally {" +
            "    " + ClassLoadHelper.class.getName() + ".exitRegenerateClasses();" +
            "  }" +
            "}", ctClass));
  }
}
