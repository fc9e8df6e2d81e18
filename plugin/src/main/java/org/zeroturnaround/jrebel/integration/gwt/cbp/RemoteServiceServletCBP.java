/*
 * Rewrites the servlet's loadSerializationPolicy method as the class is loaded. Resource lookups
 * in that method first go through the JRebel servlet integration. A NullPointerException thrown by
 * a log call is caught and reported instead of propagating. The method is looked up before any
 * change is made, so a class without it is only logged and left as it is. The logger field has to
 * be added before the method is instrumented, because both injected snippets refer to jrLogger.
 */
package org.zeroturnaround.jrebel.integration.gwt.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class RemoteServiceServletCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  /**
   * Adds a static jrLogger field to the target class. Its source uses the simple names Logger and
   * LoggerFactory, so it compiles only after the pool has imported the package that holds them.
   */
  public void addLogger(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"GWT\");", ctClass));
  }

  @SuppressWarnings("null")
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    // These imports let the injected snippets use simple class names such as MiscUtil and
    // ServletIntegrationFactory.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
   

    try {
      // Looking the method up first means a NotFoundException arrives before the logger field is
      // added.
      CtMethod m = ctClass.getDeclaredMethod("loadSerializationPolicy");

      addLogger(ctClass);

      m.instrument(new ExprEditor() {
        public void edit(MethodCall m)
            throws CannotCompileException {
          if ("log".equals(m.getMethodName())) { // hacky
            // Workaround for loggers that fail with a NullPointerException
            m.replace("{ " +
            		"  try { " +
            		"     $_ = $proceed($$);" +
                "  } catch (NullPointerException e) { " +
                "     jrLogger.info(\"Failed with message '{}' on {}\", $1, MiscUtil.identityToString($0.getServletContext()));" +
                "  }" +
                "}");
          } else
            if ("getResourceAsStream".equals(m.getMethodName())) {
              // The receiver $0 is cast to RebelServletContext and asked for a transparent stream
              // first. The original getResourceAsStream runs only when that returns null.
              m.replace("{ " +
              		"  $_ = ServletIntegrationFactory.getInstance().getTransparentResourceAsStream((RebelServletContext)$0, $1); " +
              		"  if ($_ == null) { " +
              		"     jrLogger.info(\"Bypassing '{}' from {} failed\", $1, MiscUtil.identityToString($0));" +
              		"     $_ = $proceed($$); " +
              		"  } " +
              		"}"
              		);
            }
        }
       });
    } catch (NotFoundException e) {
      // process still returns normally here, so the class loads without changes.
      LoggerFactory.getLogger("GWT").info("RemoteServiceServlet skipped with: {}", e.getMessage());
    }


  }
}
