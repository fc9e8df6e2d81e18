/*
 * Rewrites a class's getClassPath method at load time so that getURLs calls inside it also return
 * the integration's extra URLs for the call target. process first imports packages into the class
 * pool so the injected source can use short type names. It then adds a static logger field and
 * rewrites each matching call in getClassPath.
 */
package org.zeroturnaround.jrebel.integration.gwt.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ClassLoaderAdapterCBP extends JavassistClassBytecodeProcessor
{
  public void addLogger(CtClass ctClass)
    throws CannotCompileException
  {
    // The injected getURLs replacement refers to this field by the name jrLogger, so the field
    // must be added before instrumenting.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"GWT\");", ctClass));
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception
  {
    // These imports let the injected snippets compile with short names such as URL,
    // IntegrationFactory and ResourceUtil.
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    addLogger(ctClass);

    // Javassist throws NotFoundException here if the class declares no getClassPath, which aborts
    // processing.
    CtMethod m = ctClass.getDeclaredMethod("getClassPath");
    m.instrument(new ExprEditor()
    {
      public void edit(MethodCall m) throws CannotCompileException
      {
        // Only calls named getURLs are replaced, whatever their receiver type.
        if ("getURLs".equals(m.getMethodName())) {
          // $proceed($$) runs the original call and $0 is its target. A null from getRebelURLs
          // keeps the original array; otherwise the integration URLs are passed first to concat.
          m.replace(
            "{  URL[] result = $proceed($$);" +

            "  Integration integration = IntegrationFactory.getInstance();" +
            "  URL[] urls = integration.getRebelURLs($0);" +
            "  if (urls != null) {" +
            "    result = ResourceUtil.concat(urls, result);" +
            "    if (jrLogger.isTraceEnabled()) {" +
            "      for (int i = 0; i < result.length;i++){" +
            "        jrLogger.trace(\"JNSI roots : \"+result[i]);" +
            "      }" +
            "    }" +
            "  }" +
            "  $_ = result;" +
            "}");
        }
      }
    });
  }
}
