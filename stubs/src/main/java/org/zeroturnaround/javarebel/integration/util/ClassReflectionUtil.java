/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Field;

public class ClassReflectionUtil {
  /** Sets the field of that name declared by the target's class or one of its superclasses. */
  public static void setDeclaredFieldValue(Object target, String name, Object value) throws Exception {
    for (Class<?> klass = target.getClass(); klass != null; klass = klass.getSuperclass()) {
      try {
        Field field = klass.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
        return;
      } catch (NoSuchFieldException e) {
        // look further up
      }
    }
    throw new NoSuchFieldException(name);
  }
}
