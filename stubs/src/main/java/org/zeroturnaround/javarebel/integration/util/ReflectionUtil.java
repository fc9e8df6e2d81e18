/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Field;

public class ReflectionUtil {
  public static Object getFieldValue(Class<?> klass, Object target, String name) throws Exception {
    Field field = klass.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(target);
  }
}
