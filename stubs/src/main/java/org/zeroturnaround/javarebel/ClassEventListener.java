/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel;

public interface ClassEventListener {
  int EVENT_RELOADED = 1;
  int PRIORITY_DEFAULT = 0;
  int PRIORITY_WEB = 100;

  void onClassEvent(int eventType, Class<?> klass);

  int priority();
}
