/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassIdentityFilter;

/** Wrappers that hold their target weakly and do nothing once it is collected. */
public class WeakUtil {
  public static ClassEventListener weakCEL(ClassEventListener listener) {
    final WeakReference<ClassEventListener> ref = new WeakReference<ClassEventListener>(listener);
    final int priority = listener.priority();
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) {
        ClassEventListener target = ref.get();
        if (target != null) {
          target.onClassEvent(eventType, klass);
        }
      }

      public int priority() {
        return priority;
      }
    };
  }

  public static ClassIdentityFilter weakCIF(ClassIdentityFilter filter) {
    final WeakReference<ClassIdentityFilter> ref = new WeakReference<ClassIdentityFilter>(filter);
    return new ClassIdentityFilter() {
      public boolean matches(ClassLoader cl, String className) {
        ClassIdentityFilter target = ref.get();
        return target != null && target.matches(cl, className);
      }
    };
  }

  public static <T> Set<T> createWeakHashSet() {
    return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
  }
}
