/*
 * Adds the ClassEventListener interface and its two methods to ServiceLayerCache, along with a
 * static instance of the class itself and a wrapped form of it. A step appended to the static
 * initializer then registers the wrapped listener with the reloader.
 */
package org.zeroturnaround.jrebel.integration.gwt.requestfactory.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes ServiceLayerCache drop its cached answers when the host reloads a class.
 */
public class ServiceLayerCacheCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("com.google.web.bindery.requestfactory.server");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public int priority() { return ClassEventListener.PRIORITY_DEFAULT; }", ctClass));
    // The clazz argument only goes into the debug message; every event clears everything that
    // getCache returns.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
        "  LoggerFactory.getLogger(\"GWT\").debug(\"Clear RequestFactory service layer cache for {}\", clazz);" +
        "  getCache().clear();" +
        "}", ctClass));
    // The listener is an instance of the patched class itself, so ServiceLayerCache must have a
    // constructor that takes no arguments.
    ctClass.addField(CtField.make("private static final ClassEventListener listener = new ServiceLayerCache();", ctClass));
    ctClass.addField(CtField.make("private static final ClassEventListener oneListener = WeakUtil.weakCEL(listener);", ctClass));
    // insertAfter places this after the static field initializers, so oneListener is already set
    // when it is registered; this happens once each time the class is initialized in a loader.
    ctClass.makeClassInitializer().insertAfter("ReloaderFactory.getInstance().addClassReloadListener(oneListener);");
  }
}
