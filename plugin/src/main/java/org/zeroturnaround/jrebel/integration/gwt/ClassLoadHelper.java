package org.zeroturnaround.jrebel.integration.gwt;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * Utility class for maintaining the jsni and bytecode stores and for defining classes when
 * CompilingClassLoader goes into reloading mode
 */
public class ClassLoadHelper {
  private static final Logger log = LoggerFactory.getLogger(GwtPlugin.PRODUCT_PREFIX);

  /**
   * Only the first copy failure is logged, to avoid flooding the log with repeats.
   */
  private static boolean logFirst = true;

  // jsni resources are kept in a single static pool shared by all class loaders
  private static final Map<String, Object> JSNI_RESOURCES = Collections
      .synchronizedMap(new HashMap<String, Object>());

  private static long generatedClassesTimestamp = 0;

  /**
   * Per-thread stack of bytecode being defined, so that nested (re-entrant) class definitions
   * each see their own bytecode.
   */
  private static final ThreadLocal<LinkedList<byte[]>> LOCAL_BYTECODE = new ThreadLocal<LinkedList<byte[]>>() {
    @Override
    protected LinkedList<byte[]> initialValue() {
      return new LinkedList<byte[]>();
    }
  };

  /**
   * @param cl ClassLoader
   * @param className String name of the class being defined
   */
  public static void enterDefining(ClassLoader cl, String className) {
    MonitorUtil.enter(getDefiningMonitorKey(cl, className));
  }

  /**
   * @param cl ClassLoader
   * @param className String name of the class being defined
   */
  public static void exitDefining(ClassLoader cl, String className) {
    MonitorUtil.exit(getDefiningMonitorKey(cl, className));
  }

  /**
   * @param cl ClassLoader
   * @param className String name of the class to check if it is being defined
   * @return boolean indicating if the class is currently being defined
   */
  public static boolean isDefining(ClassLoader cl, String className) {
    return MonitorUtil.isActive(getDefiningMonitorKey(cl, className));
  }

  /**
   * @param cl ClassLoader
   * @param className string name of the class being defined
   * @return String combining classloader and class name for defining state monitor
   */
  private static String getDefiningMonitorKey(ClassLoader cl, String className) {
    // The key depends on loader identity and the slash form of the name, so "a.B" and "a/B" in one
    // loader share a monitor.
    return "GWT-Defining-" + MiscUtil.identityToString(cl) + "-" + className.replace('.', '/');
  }

  /**
   * Mark that we've entered the regenerate classes method.
   */
  public static void enterRegenerateClasses() {
    // Only the outermost entry records the start time; nested entries keep the original timestamp.
    if (!isRegenerateClasses()) {
      generatedClassesTimestamp = System.currentTimeMillis();
    }
    MonitorUtil.enter(getRegenerateClassesMonitorKey());
  }

  /**
   * Mark that we've exited the regenerate classes method.
   */
  public static void exitRegenerateClasses() {
    MonitorUtil.exit(getRegenerateClassesMonitorKey());
  }

  /**
   * @return true if we're currently in regenerateClasses
   */
  public static boolean isRegenerateClasses() {
    return MonitorUtil.isActive(getRegenerateClassesMonitorKey());
  }


  /**
   * Get the timestamp of when the current class regeneration started.
   * 
   * @return the timestamp of the last regenerate class timestamp if in regenerateClasses or
   *         Long.MAX_VALUE if not in regenerateClasses.
   */
  public static long getRegenerateStartTimestamp() {
    // Long.MAX_VALUE outside regeneration means every timestamp compares as earlier than the
    // start.
    if (isRegenerateClasses()) {
      return generatedClassesTimestamp;
    } else {
      return Long.MAX_VALUE;
    }
  }

  /**
   * @return String name of the regenerate classes monitor key
   */
  private static String getRegenerateClassesMonitorKey() {
    return "GWT-ReGenerateClasses";
  }

  /**
   * Each push must be paired with popBytecode on the same thread, or later lookups see stale
   * bytecode.
   */
  public static void pushBytecode(byte[] bytecode) {
    LOCAL_BYTECODE.get().addFirst(bytecode);
  }

  public static void popBytecode() {
    LOCAL_BYTECODE.get().removeFirst();
  }

  /**
   * Returns the most recently pushed bytecode for this thread, or null when nothing is pushed.
   */
  public static byte[] getByteCode() {
    LinkedList<byte[]> stack = LOCAL_BYTECODE.get();

    if (stack.isEmpty()) {
      return null;
    }

    return stack.getFirst();
  }

  /**
   * @param key resource name key
   * @return jsni resource reference or null if was not set
   */
  public static Object getJsni(String key) {
    return JSNI_RESOURCES.get(key);
  }

  /**
   * @param key resource name key
   * @param resource to add as jsni resource
   */
  public static void putJsni(String key, Object resource) {
    JSNI_RESOURCES.put(key, resource);
  }

  /**
   * Copies the instance field values of one object to another object of the same class.
   * 
   * @param from - fields are read from
   * @param to - fields are written to
   */
  public static void copyFieldValues(Object from, Object to) {
    // Objects of different classes are left untouched rather than partially copied.
    if (from.getClass() != to.getClass()) {
      return;
    }
    copyState(from, to, from.getClass());
  }

  /**
   * Walks up the hierarchy, copying each level's declared instance fields until Object is reached.
   */
  private static void copyState(Object from, Object to, Class<?> type) {
    if (type == null || type == Object.class) {
      return;
    }

    Field[] fields = type.getDeclaredFields();
    for (Field field : fields) {
      if (Modifier.isStatic(field.getModifiers())) {
        continue;
      }
      // Any reflection failure skips only the current field; the remaining fields are still
      // copied.
      field.setAccessible(true);
      try {
        Object value = field.get(from);
        // type params are copied below, and only when present
        if (!"typeParams".equals(field.getName())) {
          field.set(to, value);
        }

        // bind members to correct class
        if ("members".equals(field.getName())) {
          // The copied members object has its classType pointed at the target, so it is no longer
          // tied to the source.
          Field f = value.getClass().getSuperclass().getDeclaredField("classType");
          f.setAccessible(true);
          f.set(value, to);
        }

        // typeParams are bound to declaringClass
        if ("typeParams".equals(field.getName()) && value != null) {
          field.set(to, value);
          // bind type params to new class
          @SuppressWarnings("unchecked")
          List<Object> list = (List<Object>) value;
          for (Object o : list) {
            Field f = o.getClass().getDeclaredField("declaringClass");
            f.setAccessible(true);
            f.set(o, to);
          }
        }
      } catch (Exception ignore) {
        if (logFirst) {
          log.debug(null, ignore);
          logFirst = false;
        }
      }
    }
    copyState(from, to, type.getSuperclass());
  }
}
