/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel;

/** The host makes every javax.servlet.ServletContext implementation implement this too. */
public interface RebelServletContext {
}
