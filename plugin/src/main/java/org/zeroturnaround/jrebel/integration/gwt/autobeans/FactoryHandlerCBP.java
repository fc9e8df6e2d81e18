/*
 * Rewrites a class with Javassist so it implements JrFactoryHandler and remembers a factory class
 * passed to an added setter. When a reload event arrives, it refreshes the categories field of the
 * object in its configuration field from that factory's Category annotation. Reload events have no
 * effect until the setter has been called.
 */
package org.zeroturnaround.jrebel.integration.gwt.autobeans;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class FactoryHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The generated source uses short names, which Javassist's compiler resolves only through
    // these imported packages.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("com.google.web.bindery.autobean.shared");

    ctClass.addInterface(cp.get(JrFactoryHandler.class.getName()));

    // Stays null until jrSetFactoryClass is called.
    ctClass.addField(CtField.make("private Class jrFactoryClass;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrSetFactoryClass(Class klass) {" +
        "  jrFactoryClass = klass;" +
        "}", ctClass));
    // A factory without the Category annotation gets an empty list, so old categories are cleared.
    // Otherwise the annotation's classes are copied into an unmodifiable list.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
        "  if (eventType == EVENT_RELOADED && jrFactoryClass != null) {" +
        "    AutoBeanFactory$Category cat = jrFactoryClass.getAnnotation(AutoBeanFactory$Category.class);" +
        "    List cats = Collections.emptyList();" +
        "    if (cat != null)" +
        "      cats = Collections.unmodifiableList(new ArrayList(Arrays.asList(cat.value())));" +
        "    LoggerFactory.getLogger(\"GWT\").trace(\"Setting {} categories to {}\", jrFactoryClass.getName(), cats);" +
        "    ClassReflectionUtil.setDeclaredFieldValue(configuration, \"categories\", cats);" +
        "  }" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
        "  return PRIORITY_DEFAULT;" +
        "}", ctClass));
    }
}
